/*
 * Defines the closed set of outcomes a peripheral reply can map to, split into command results and
 * vehicle lock states, so when-expressions over them need no else branch.
 */
package com.syleno.blesdk.bluetooth

sealed class BleResponse {
    sealed class Command : BleResponse() {
        object Success : Command()
        object Failed : Command()
        object ScriptFailed : Command()
        object NoKey : Command()
        object NoScript : Command()
    }

    sealed class VehicleState : BleResponse() {
        object Locked : VehicleState()
        object Unlocked : VehicleState()
        object Unknown : VehicleState()
    }
}
