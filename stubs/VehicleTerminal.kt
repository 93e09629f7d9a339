/*
 * Simulates a BLE terminal on Robolectric's Bluetooth shadows. After start, the device carries the
 * terminal id as its name and gets a scan result every 100 ms. On connection, the terminal
 * publishes a service whose command characteristic posts each write to answer. Answer notifies the
 * reply characteristic with the command byte plus a status text, and CONNECT succeeds only when
 * the payload equals the backend's key.
 */
package com.syleno.blesdk.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.syleno.blesdk.bluetooth.BleCentral
import com.syleno.blesdk.bluetooth.BleInternalCommand
import com.syleno.blesdk.bluetooth.BleInternalCommand.*
import com.syleno.blesdk.bluetooth.BlePeripheral
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plain stand-in of the vehicle's BLE terminal on Robolectric's Bluetooth shadows, not a device:
 * it advertises under its terminal id, accepts the GATT connection and answers each command.
 * It checks CONNECT against the key that the backend replacement holds for its terminal.
 */
class VehicleTerminal(
    private val terminalId: String,
    private val backend: KeyBackend,
    val address: String = "C0:FF:EE:00:00:01"
) {
    // Robolectric makes a new default adapter for each test; BleCentral.shared keeps the first.
    private val adapter: BluetoothAdapter = ReflectionHelpers.getField(BleCentral.shared, "bluetoothAdapter")
    private val handler = Handler(Looper.getMainLooper())
    private var locked = false

    private val advertising = object : Runnable {
        override fun run() {
            val result = ScanResult(adapter.getRemoteDevice(address), null, -60, SystemClock.elapsedRealtimeNanos())
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL)
        }
    }

    fun start() {
        shadowOf(adapter).setEnabled(true)
        val device = shadowOf(adapter.getRemoteDevice(address))
        device.setName(terminalId)
        device.setGattConnectionInterceptor { gatt -> accept(gatt) }
        handler.postDelayed(advertising, ADVERTISING_INTERVAL)
    }

    private fun accept(gatt: BluetoothGatt) {
        val reply = BluetoothGattCharacteristic(BlePeripheral.REPLY_UUID, PROPERTY_NOTIFY, PERMISSION_READ)
        reply.addDescriptor(BluetoothGattDescriptor(BlePeripheral.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        // The GATT shadow hands each write to the characteristic's setValue: the terminal receives it there.
        val command = object : BluetoothGattCharacteristic(BlePeripheral.COMMAND_UUID, PROPERTY_WRITE, PERMISSION_WRITE) {
            @Deprecated("Deprecated in Java")
            override fun setValue(value: ByteArray?): Boolean {
                value?.let { handler.post { answer(gatt, reply, it) } }
                return super.setValue(value)
            }
        }
        val service = BluetoothGattService(BlePeripheral.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(command)
        service.addCharacteristic(reply)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(reply)
        handler.post { shadowOf(gatt).notifyConnection(address) }
    }

    private fun answer(gatt: BluetoothGatt, reply: BluetoothGattCharacteristic, command: ByteArray) {
        val text = when (BleInternalCommand.values().find { it.commandId == command[0] }) {
            CONNECT -> if (String(command, 1, command.size - 1) == backend.keyOf(terminalId)) "Y" else "X"
            LOCK_VEHICLE -> "Y".also { locked = true }
            UNLOCK_VEHICLE, VEHICLE_ACTION_3 -> "Y".also { locked = false }
            VEHICLE_ACTION_1, VEHICLE_ACTION_2 -> "Y"
            VEHICLE_LOCK_STATE -> if (locked) "YHIGH" else "YLOW"
            else -> "V"
        }
        val value = byteArrayOf(command[0]) + text.toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, reply, value)
    }

    companion object {
        private const val ADVERTISING_INTERVAL = 100L
    }
}
