/*
 * Receives the outcome of a BleCentral scan. ConnectionTest shows onDiscoverPeripheral firing once
 * per scan result, so the same device can arrive several times.
 */
package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.ctg.enumerations.ErrorHandler

interface BleCentralCallback {
    fun onDiscoverPeripheral(peripheral: BlePeripheral)

    fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral)

    fun onError(errorHandler: ErrorHandler)
}
