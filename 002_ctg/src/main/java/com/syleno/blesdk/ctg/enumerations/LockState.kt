/*
 * Lock state kept from the last VehicleState reply. toLockState maps Locked, Unlocked and Unknown
 * onto it one to one.
 */
package com.syleno.blesdk.ctg.enumerations

enum class LockState {
    LOCKED,
    UNLOCKED,
    UNKNOWN,
}
