// Stand-in for the measuring board, a Bluetooth LE device that is not rebuilt here. Built on
// Robolectric's Bluetooth shadows and compiled with the tests only: it advertises, answers a
// connection with its service, records as text what the app writes and notifies the text it is given.
package com.welvobex.bilimonble.board

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class MeasuringBoard(name: String?, address: String, rssi: Int) {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    val valueCharacteristic = BluetoothGattCharacteristic(
        UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        value = ByteArray(0)
    }
    val commandCharacteristic = BluetoothGattCharacteristic(
        UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    /** Every payload the app wrote to a characteristic, as text, oldest first. */
    val written = mutableListOf<String>()
    var notifying = false
        private set
    private var gatt: BluetoothGatt? = null

    init {
        name?.let { shadowOf(device).setName(it) }
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            this.gatt = gatt
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(Link(shadow.gattCallback))
            shadow.addDiscoverableService(
                BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                    addCharacteristic(valueCharacteristic)
                    addCharacteristic(commandCharacteristic)
                })
            shadow.allowCharacteristicNotification(valueCharacteristic)
            shadow.notifyConnection(address)
        }
        advertise(rssi)
    }

    /** Shows the board to scans to come and to those running now. */
    fun advertise(rssi: Int) {
        val result = ScanResult(device, null, rssi, System.nanoTime())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Sets the value to the text and, while notifications are on, notifies it. */
    fun notify(text: String) {
        val bytes = text.toByteArray()
        valueCharacteristic.value = bytes
        val gatt = gatt ?: return
        if (notifying) shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, valueCharacteristic, bytes)
    }

    /** Passes every event on to the app's callback, noting the writes on the way. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            written.add(String(shadowOf(gatt).latestWrittenBytes))
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            notifying = !shadowOf(gatt).latestWrittenBytes.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(gatt, characteristic, value)
    }

    private companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
