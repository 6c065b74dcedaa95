package com.welvobex.bilimonble

import android.bluetooth.BluetoothGattCharacteristic
import com.welvobex.bilimonble.ble.ConnectionManager
import com.welvobex.bilimonble.board.MeasuringBoard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    @Test
    fun writesWithResponseOnlyWhereTheCharacteristicTakesIt() {
        val board = MeasuringBoard("Board", "AA:BB:CC:DD:EE:01", -50)
        ConnectionManager.connect(board.device, RuntimeEnvironment.getApplication())
        val withoutResponse = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0)
        ConnectionManager.writeCharacteristic(board.device, withoutResponse, byteArrayOf(1))
        ConnectionManager.writeCharacteristic(board.device, board.commandCharacteristic, byteArrayOf(2))
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, withoutResponse.writeType)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, board.commandCharacteristic.writeType)
        ConnectionManager.teardownConnection(board.device)
    }
}
