/*
 * Callbacks through which BleTerminal reports key fetches, renewals and removals, errors,
 * connection changes and action replies. The action is nullable: ConnectionTest expects null for
 * the reply to VEHICLE_GET_STATUS.
 */
package com.syleno.blesdk.ctg

import com.syleno.blesdk.bluetooth.BleResponse
import com.syleno.blesdk.ctg.enumerations.BleAction
import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler

interface BleListener {
    fun onGetAuthKeySuccess(terminal: BleTerminal, key: String)

    fun onRandomAuthKeySuccess(key: String)

    fun onRemoveAuthKeySuccess()

    fun onError(errorHandler: ErrorHandler)

    fun onConnectionStateChanged(terminal: BleTerminal, state: BleConnectionState)

    fun onActionResponse(terminal: BleTerminal, action: BleAction?, response: BleResponse)
}
