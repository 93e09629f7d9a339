/*
 * Sealed hierarchy of the SDK's errors, split into Bluetooth connection errors and key errors, so
 * a when over it can be exhaustive. The data objects print their own names. ServerError compares
 * by HTTP code and message, which the tests use.
 */
package com.syleno.blesdk.ctg.enumerations

sealed class ErrorHandler {
    sealed class BleConnectionError : ErrorHandler() {
        data object KeyNotFound : BleConnectionError()
        data object KeyInvalid : BleConnectionError()
        data object BluetoothDisabled : BleConnectionError()
        data object ScanTimeout : BleConnectionError()
        data object ScanFailed : BleConnectionError()
    }

    sealed class BleKeyError : ErrorHandler() {
        data object NoConnection : BleKeyError()
        data object SaveKeyFailed : BleKeyError()
        data object RemoveAuthKeyFailed : BleKeyError()
        data class ServerError(val code: Int, val message: String) : BleKeyError()
    }
}
