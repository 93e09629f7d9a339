/*
 * Connection states reported to BleListener. BlePeripheral itself only ever reports CONNECTED and
 * DISCONNECTED.
 */
package com.syleno.blesdk.ctg.enumerations

enum class BleConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
}
