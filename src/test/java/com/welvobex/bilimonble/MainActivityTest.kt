package com.welvobex.bilimonble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvobex.bilimonble.ble.ConnectionManager
import com.welvobex.bilimonble.board.MeasuringBoard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    @Test
    fun scanAsksForPermissionsThenForBluetoothFirst() {
        scan()
        assertEquals(
            setOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        scan()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun scanListsEachDeviceOnceAndUpdatesItsRow() {
        ready()
        val board = MeasuringBoard("Board", "AA:BB:CC:DD:EE:01", -60)
        MeasuringBoard(null, "AA:BB:CC:DD:EE:02", -70)
        scan()
        assertEquals("Stop Scan", activity.findViewById<Button>(R.id.scan_button).text.toString())
        assertEquals(setOf("Board AA:BB:CC:DD:EE:01 -60 dBm", "Unnamed AA:BB:CC:DD:EE:02 -70 dBm"), rows().toSet())

        board.advertise(-42)
        idle()
        assertEquals(setOf("Board AA:BB:CC:DD:EE:01 -42 dBm", "Unnamed AA:BB:CC:DD:EE:02 -70 dBm"), rows().toSet())
    }

    @Test
    fun tappingARowConnectsAndOpensTheDeviceScreen() {
        ready()
        val board = MeasuringBoard("Board", "AA:BB:CC:DD:EE:01", -60)
        scan()
        list().getChildAt(0).performClick()
        idle()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(BleOperationsActivity::class.java.name, opened.component!!.className)
        assertEquals(board.device, opened.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))

        val screen = Robolectric.buildActivity(BleOperationsActivity::class.java, opened).setup()
        assertEquals("Board", screen.get().supportActionBar!!.title)
        screen.get().onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertNull(ConnectionManager.servicesOnDevice(board.device))
        assertTrue(shadowOf(shadowOf(board.device).bluetoothGatts.single()).isClosed)
    }

    private fun ready() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun scan() {
        activity.findViewById<Button>(R.id.scan_button).performClick()
        idle()
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.scan_results_recycler_view)

    private fun rows() = (0 until list().childCount).map { i ->
        val row = list().getChildAt(i)
        listOf(R.id.device_name, R.id.mac_address, R.id.signal_strength)
            .joinToString(" ") { row.findViewById<TextView>(it).text }
    }
}
