package com.welvobex.bilimonble

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.welvobex.bilimonble.ble.ConnectionManager
import com.welvobex.bilimonble.board.MeasuringBoard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleOperationsActivityTest {
    private lateinit var board: MeasuringBoard
    private lateinit var controller: ActivityController<BleOperationsActivity>
    private val activity get() = controller.get()
    private val valueUuid get() = board.valueCharacteristic.uuid.toString()
    private val commandUuid get() = board.commandCharacteristic.uuid.toString()

    @Before
    fun openOnTheBoard() {
        val app = RuntimeEnvironment.getApplication()
        board = MeasuringBoard("Board", "AA:BB:CC:DD:EE:01", -50)
        ConnectionManager.connect(board.device, app)
        val intent = Intent(app, BleOperationsActivity::class.java).putExtra(BluetoothDevice.EXTRA_DEVICE, board.device)
        controller = Robolectric.buildActivity(BleOperationsActivity::class.java, intent).setup()
    }

    @After
    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun listsEveryCharacteristic() {
        assertEquals(listOf(valueUuid, commandUuid), rows(R.id.characteristics_recycler_view).map { (it as TextView).text.toString() })
    }

    @Test
    fun selectorOffersTheActionsAndReadAsksTheBoard() {
        board.notify("V1:2.5/")
        val dialog = tapCharacteristic(0)
        assertEquals(listOf("Toggle Notifications", "Read"), shadowOf(dialog).items.map { it.toString() })
        assertShown(R.id.ll_valuelist)
        chooseAction(dialog, "Read")
        assertTrue(ShadowLog.getLogsForTag("ConnectionManager").any { it.msg == "Read $valueUuid, status 0: V1:2.5/" })
    }

    @Test
    fun writeSendsValidThenTheHexPayload() {
        chooseAction(tapCharacteristic(1), "Write")
        assertEquals(listOf("Valid:100"), board.written)
        writePayload("0a1F")
        assertEquals(listOf("Valid:100", String(byteArrayOf(0x0A, 0x1F))), board.written)

        chooseAction(tapCharacteristic(1), "Write")
        writePayload("")
        assertTrue(logText().endsWith("Please enter a hex payload to write to $commandUuid"))
        assertEquals(3, board.written.size)

        chooseAction(tapCharacteristic(1), "Write")
        writePayload("zz")
        assertTrue(logText().endsWith("Please enter a valid hex payload to write to $commandUuid"))
        assertEquals(4, board.written.size)
    }

    @Test
    fun toggleTurnsNotificationsOnThenOff() {
        chooseAction(tapCharacteristic(0), "Toggle Notifications")
        assertTrue(board.notifying)
        chooseAction(tapCharacteristic(0), "Toggle Notifications")
        assertFalse(board.notifying)
    }

    @Test
    fun mtuButtonRequestsAClampedMtuAndRejectsOtherText() {
        for ((text, message) in listOf(
            "247" to "MTU updated to 247",
            "1000" to "MTU updated to 517",
            "12345678901" to "Invalid MTU value: 12345678901",
            "" to "Please specify a numeric value for desired ATT MTU (23-517)")) {
            activity.findViewById<EditText>(R.id.mtu_field).setText(text)
            click(R.id.request_mtu_button)
            assertTrue("$text: ${logText()}", logText().endsWith(message))
        }
    }

    @Test
    fun valueListKeepsARowPerTypeWithItsUnitAndRedrawsOnMillis() {
        tapCharacteristic(0)
        click(R.id.cb_notification)
        notifyAll("V1:3.3/", "I1H:1.5/", "I2L:20/", "Millis:100/")
        assertEquals(listOf("V1 3.3 [V]", "I1H 1.5 [A]", "I2L 20 [mA]", "Millis 100"), values())

        notifyAll("V1:3.4/", "I1H:1.5/")
        assertEquals("not redrawn before Millis", "V1 3.3 [V]", values()[0])
        notifyAll("Millis:200/")
        assertEquals(listOf("V1 3.4 [V]", "I1H 1.5 [A]", "I2L 20 [mA]", "Millis 200"), values())
        assertEquals(Color.BLUE, valueView(0).currentTextColor)
        assertEquals(Color.BLACK, valueView(1).currentTextColor)
    }

    @Test
    fun tickingARowMovesItToTheTopOnlyWithNotificationsOff() {
        tapCharacteristic(0)
        click(R.id.cb_notification)
        notifyAll("V1:3.3/", "I1H:1.5/", "Millis:100/")
        tickPriority(2)
        assertEquals(listOf("V1 3.3 [V]", "I1H 1.5 [A]", "Millis 100"), values())
        assertFalse(priorityBox(2).isChecked)

        click(R.id.cb_notification)
        tickPriority(2)
        assertEquals(listOf("Millis 100", "V1 3.3 [V]", "I1H 1.5 [A]"), values())
    }

    @Test
    fun sendCommandsPanelSendsPinsRawAndReferenceCommands() {
        tapCharacteristic(0)
        click(R.id.btn_sendCommand)
        assertShown(R.id.sv_changestatus)
        select(R.id.sp_statusname11, 1)
        click(R.id.btn_send11)
        select(R.id.sp_statusname14, 3)
        activity.findViewById<EditText>(R.id.et_statusvalue14).setText("128")
        click(R.id.btn_send14)
        select(R.id.sp_statusname12, 0)
        click(R.id.btn_send12)
        sendText(R.id.et_statusvalue90, "ABC", R.id.btn_send90)
        sendText(R.id.et_statusvalue90, "VINo:5", R.id.btn_send90)
        for (position in 0..2) {
            select(R.id.sp_statusname19, position)
            sendText(R.id.et_statusvalue19, "999", R.id.btn_send19)
        }
        assertEquals(listOf("D1:-100", "D5:128", "VINo:5", "RSRef:999", "CLRef:999"), board.written)

        click(R.id.btn_cancel10)
        assertShown(R.id.ll_valuelist)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun graphsPanelDrawsTheAddressChannelsAndGoesBack() {
        tapCharacteristic(0)
        click(R.id.btn_tographs)
        assertShown(R.id.ll_graphs)
        assertTrue(board.notifying)
        activity.findViewById<RadioButton>(R.id.rb_vi1).performClick()
        assertEquals("VINo:110", board.written.last())
        notifyAll("A1C1:1/", "A1C2:4/", "A0C1:9/", "A1C1:3/", "A1C2:2/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(drawn(R.id.linechart_channel1).contains(Color.RED))
        assertTrue(drawn(R.id.linechart_channel2).contains(Color.BLUE))

        click(R.id.btn_tovaluelist)
        assertEquals("VINo:9999", board.written.last())
        assertShown(R.id.ll_valuelist)
        notifyAll("V1:3.3/", "Millis:1/")
        assertEquals(listOf("V1 3.3 [V]", "Millis 1"), values())
    }

    @Test
    fun leavingWhileGraphingStopsTheGraphLoop() {
        tapCharacteristic(0)
        click(R.id.btn_tographs)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun rows(id: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun tapCharacteristic(index: Int): android.app.AlertDialog {
        rows(R.id.characteristics_recycler_view)[index].performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun chooseAction(dialog: android.app.AlertDialog, action: String) {
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOfFirst { it.toString() == action })
        idle()
    }

    private fun writePayload(hex: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(hex)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun logText() = activity.findViewById<TextView>(R.id.log_text_view).text.toString()

    private fun notifyAll(vararg texts: String) {
        for (text in texts) {
            board.notify(text)
            idle()
        }
    }

    private fun valueView(row: Int) = rows(R.id.valuelist_recycler_view)[row].findViewById<TextView>(R.id.datavalue)

    private fun priorityBox(row: Int) = rows(R.id.valuelist_recycler_view)[row].findViewById<CheckBox>(R.id.cb_prior)

    private fun values() = rows(R.id.valuelist_recycler_view).map {
        it.findViewById<TextView>(R.id.datatype).text.toString() + " " + it.findViewById<TextView>(R.id.datavalue).text
    }

    private fun tickPriority(row: Int) {
        priorityBox(row).apply { isPressed = true }.performClick()
        idle()
    }

    private fun select(spinnerId: Int, position: Int) {
        activity.findViewById<Spinner>(spinnerId).setSelection(position)
        idle()
    }

    private fun sendText(fieldId: Int, text: String, buttonId: Int) {
        activity.findViewById<EditText>(fieldId).setText(text)
        click(buttonId)
    }

    private fun assertShown(panel: Int) {
        for (id in listOf(R.id.characteristics_list, R.id.ll_valuelist, R.id.sv_changestatus, R.id.ll_graphs)) {
            assertEquals(id == panel, activity.findViewById<View>(id).visibility == View.VISIBLE)
        }
    }

    private fun drawn(chartId: Int): Set<Int> {
        val chart = activity.findViewById<LineChart>(chartId)
        val bitmap = Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.toSet()
    }
}
