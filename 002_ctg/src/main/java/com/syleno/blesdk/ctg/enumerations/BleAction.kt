/*
 * Actions an app can send through BleTerminal. ConnectionTest relies on this order, expecting the
 * first five to answer Success.
 */
package com.syleno.blesdk.ctg.enumerations

enum class BleAction {
    LOCK,
    UNLOCK,
    UNLOCK_NOKEYFOB,
    HEADLIGHT,
    HORN,
    GET_LOCK_STATE,
    VEHICLE_GET_CONFIG,
    VEHICLE_GET_STATUS,
}
