/*
 * Gives each internal BLE command a one-byte identifier, from 45 to 65, with gaps at 47–54 and 62.
 */
package com.syleno.blesdk.bluetooth

enum class BleInternalCommand(val commandId: Byte) {
    CONNECT(45),
    DISCONNECT(46),
    VEHICLE_AUTH_1(55),
    VEHICLE_AUTH_2(56),
    LOCK_VEHICLE(57),
    UNLOCK_VEHICLE(58),
    VEHICLE_ACTION_1(59),
    VEHICLE_ACTION_2(60),
    VEHICLE_ACTION_3(61),
    VEHICLE_LOCK_STATE(63),
    VEHICLE_GET_CONFIG(64),
    VEHICLE_GET_STATUS(65),
}
