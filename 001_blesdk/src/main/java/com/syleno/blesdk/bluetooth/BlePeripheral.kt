/*
 * Runs one GATT link to a terminal through connect, key check and command exchange. connect opens
 * the link, and the GATT callback then discovers services and enables notifications on the reply
 * characteristic. Once that descriptor write completes, it sends CONNECT carrying the auth key.
 * Only a "Y" reply to CONNECT marks the peripheral connected; any other CONNECT reply reports
 * KeyInvalid and disconnects. Every other reply goes to the BlePeripheralCallback with its raw
 * command id. Each disconnect, whether called directly or caused by a dropped link, reports
 * DISCONNECTED to both callbacks.
 */
package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import java.util.UUID

/**
 * A command is its commandId byte followed by any payload; a reply notified by the terminal is the
 * commandId byte followed by the ASCII text that toBleResponse reads.
 */
class BlePeripheral(
    val device: BluetoothDevice,
    private val internalConnectionCallback: InternalConnectionCallback,
    private val authKey: String
) {
    /**
     * This callback is required, unlike the peripheral callback. On connect and on disconnect it
     * is told first, before the peripheral callback.
     */
    interface InternalConnectionCallback {
        fun onConnected(peripheral: BlePeripheral)

        fun onDisconnected(peripheral: BlePeripheral)
    }

    /**
     * Null until setPeripheralCallback runs. The safe calls silently drop any event that arrives
     * earlier.
     */
    private var peripheralCallback: BlePeripheralCallback? = null
    /**
     * Null before connect and after disconnect. While it is null, write returns without sending
     * anything.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Holds BluetoothProfile constants. It turns STATE_CONNECTED only after the terminal accepts
     * the key, not when the GATT link comes up.
     */
    private var bluetoothState = BluetoothProfile.STATE_DISCONNECTED

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The status argument is ignored. Any transition to connected starts service
                // discovery, which leads on to the key exchange.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A dropped link goes through the same disconnect as a manual one, so listeners
                // hear DISCONNECTED either way.
                disconnect()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // If the service or the reply characteristic is absent, the link is torn down.
            // disconnect returns Unit, which is what lets it stand in this return.
            val reply = gatt.getService(SERVICE_UUID)?.getCharacteristic(REPLY_UUID) ?: return disconnect()
            gatt.setCharacteristicNotification(reply, true)
            // The terminal only notifies once its Client Characteristic Configuration descriptor
            // (0x2902) is written. Enabling notification locally alone is not enough.
            gatt.writeDescriptor(
                reply.getDescriptor(CLIENT_CONFIG_UUID),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            )
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Sending CONNECT only after the descriptor write means notifications are already on
            // when the terminal's reply arrives. For the key "ab", the bytes written are the
            // CONNECT id, then 0x61 and 0x62.
            write(BleInternalCommand.CONNECT, authKey.toByteArray())
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // The first byte is the command id and the rest is ASCII text. For example, id
            // followed by "YHIGH" gives response "YHIGH".
            val commandId = value[0]
            val response = String(value, 1, value.size - 1, Charsets.US_ASCII)
            if (commandId != BleInternalCommand.CONNECT.commandId) {
                // Replies to other commands are passed on undecoded; the callback turns the text
                // into a BleResponse.
                peripheralCallback?.onResponse(this@BlePeripheral, commandId, response)
            } else if (response == "Y") {
                // State is set before either callback runs, so getBluetoothState already reads
                // connected inside them.
                bluetoothState = BluetoothProfile.STATE_CONNECTED
                internalConnectionCallback.onConnected(this@BlePeripheral)
                peripheralCallback?.onConnectionStateChanged(this@BlePeripheral, BleConnectionState.CONNECTED)
            } else {
                // The error is reported before disconnect, so listeners see KeyInvalid ahead of
                // DISCONNECTED, as ConnectionTest expects.
                peripheralCallback?.onError(ErrorHandler.BleConnectionError.KeyInvalid)
                disconnect()
            }
        }
    }

    fun setPeripheralCallback(callback: BlePeripheralCallback) {
        // Replaces any earlier callback; only one receives events.
        peripheralCallback = callback
    }

    /**
     * Returns a BluetoothProfile int, not a BleConnectionState.
     */
    fun getBluetoothState(): Int = bluetoothState

    fun connect(context: Context) {
        // No callback announces CONNECTING; only the internal state changes here.
        bluetoothState = BluetoothProfile.STATE_CONNECTING
        // autoConnect is false, so Android makes one direct connection attempt over LE instead of
        // waiting in the background.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun sendCommand(command: BleInternalCommand) {
        // Writes only the command id byte.
        write(command, ByteArray(0))
    }

    fun disconnect() {
        // close releases the GATT client. The callbacks below run on every call, so calling
        // disconnect twice reports DISCONNECTED twice.
        gatt?.close()
        gatt = null
        bluetoothState = BluetoothProfile.STATE_DISCONNECTED
        internalConnectionCallback.onDisconnected(this)
        peripheralCallback?.onConnectionStateChanged(this, BleConnectionState.DISCONNECTED)
    }

    /**
     * Fails silently when there is no link or no command characteristic. The characteristic is
     * looked up again on every write.
     */
    private fun write(command: BleInternalCommand, payload: ByteArray) {
        val gatt = gatt ?: return
        val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(COMMAND_UUID) ?: return
        gatt.writeCharacteristic(
            characteristic,
            byteArrayOf(command.commandId) + payload,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        )
    }

    /**
     * VehicleTerminal builds its GATT service from these same UUIDs. CLIENT_CONFIG_UUID is the
     * standard Bluetooth Client Characteristic Configuration descriptor.
     */
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("5f1e0001-7c2a-4d3b-9e8f-1a2b3c4d5e6f")
        val COMMAND_UUID: UUID = UUID.fromString("5f1e0002-7c2a-4d3b-9e8f-1a2b3c4d5e6f")
        val REPLY_UUID: UUID = UUID.fromString("5f1e0003-7c2a-4d3b-9e8f-1a2b3c4d5e6f")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
