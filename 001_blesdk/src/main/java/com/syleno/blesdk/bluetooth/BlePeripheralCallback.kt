/*
 * Per-peripheral events delivered after setPeripheralCallback: connection changes, each
 * non-CONNECT reply with its raw id and text, and errors.
 */
package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler

interface BlePeripheralCallback {
    fun onConnectionStateChanged(peripheral: BlePeripheral, state: BleConnectionState)

    fun onResponse(peripheral: BlePeripheral, commandId: Byte, response: String)

    fun onError(errorHandler: ErrorHandler)
}
