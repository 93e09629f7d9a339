/*
 * Turns one terminal's BlePeripheral events into BleTerminal state and BleListener calls. Any
 * event is dropped when no listener is set.
 */
package com.syleno.blesdk.ctg

import com.syleno.blesdk.bluetooth.BlePeripheral
import com.syleno.blesdk.bluetooth.BlePeripheralCallback
import com.syleno.blesdk.bluetooth.BleResponse
import com.syleno.blesdk.bluetooth.toBleResponse
import com.syleno.blesdk.bluetooth.toLockState
import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler

internal class BleTerminalPeripheralCallback(private val terminal: BleTerminal) : BlePeripheralCallback {
    override fun onConnectionStateChanged(peripheral: BlePeripheral, state: BleConnectionState) {
        if (state == BleConnectionState.CONNECTED) {
            // The peripheral is recorded only on CONNECTED; DISCONNECTED leaves currentPeripheral
            // unchanged.
            terminal.currentPeripheral = peripheral
        }
        terminal.bleListener?.onConnectionStateChanged(terminal, state)
    }

    override fun onResponse(peripheral: BlePeripheral, commandId: Byte, response: String) {
        val bleResponse = response.toBleResponse()
        // Only VehicleState replies move lockState; for example, "YLOW" gives Unlocked and so
        // LockState.UNLOCKED. Command replies such as Success leave it as it was.
        if (bleResponse is BleResponse.VehicleState) {
            terminal.lockState = bleResponse.toLockState()
        }
        // The raw command id is mapped back to a BleAction, which can be null.
        terminal.bleListener?.onActionResponse(terminal, terminal.convertToAction(commandId), bleResponse)
    }

    override fun onError(errorHandler: ErrorHandler) {
        terminal.bleListener?.onError(errorHandler)
    }
}
