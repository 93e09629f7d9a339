/*
 * Checks how toBleResponse maps a terminal's reply text and how toLockState maps the three vehicle
 * states. A single letter gives a Command result, while "Y" followed by HIGH, LOW or UNKNOWN gives
 * a VehicleState. Matching is case-sensitive: "yhigh", like the empty string, falls back to
 * Failed.
 */
package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.ctg.enumerations.LockState
import org.junit.Assert.assertEquals
import org.junit.Test

class BleResponseTest {
    @Test
    fun repliesMapToResponsesAndLockStates() {
        val replies = mapOf(
            "Y" to BleResponse.Command.Success,
            "Z" to BleResponse.Command.Failed,
            "F" to BleResponse.Command.ScriptFailed,
            "X" to BleResponse.Command.NoKey,
            "V" to BleResponse.Command.NoScript,
            "YHIGH" to BleResponse.VehicleState.Locked,
            "YLOW" to BleResponse.VehicleState.Unlocked,
            "YUNKNOWN" to BleResponse.VehicleState.Unknown,
            "yhigh" to BleResponse.Command.Failed,
            "" to BleResponse.Command.Failed,
        )
        // The reply text is the assertion message, so a failure names the input that mapped
        // wrongly.
        replies.forEach { (reply, response) -> assertEquals(reply, response, reply.toBleResponse()) }

        assertEquals(LockState.LOCKED, BleResponse.VehicleState.Locked.toLockState())
        assertEquals(LockState.UNLOCKED, BleResponse.VehicleState.Unlocked.toLockState())
        assertEquals(LockState.UNKNOWN, BleResponse.VehicleState.Unknown.toLockState())
    }
}
