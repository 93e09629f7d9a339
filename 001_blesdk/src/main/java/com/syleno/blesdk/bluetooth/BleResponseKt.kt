/*
 * Converts reply strings into BleResponse values and vehicle states into LockState; JvmName fixes
 * the Java facade class name.
 */
@file:JvmName("BleResponseKt")

package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.ctg.enumerations.LockState

/**
 * Matching is exact and case-sensitive, so "y" or " Y" falls to else and becomes Command.Failed,
 * the same as a real failure.
 */
fun String.toBleResponse(): BleResponse = when (this) {
    // Map command response
    "Y" -> BleResponse.Command.Success
    "Z" -> BleResponse.Command.Failed
    "F" -> BleResponse.Command.ScriptFailed
    "X" -> BleResponse.Command.NoKey
    "V" -> BleResponse.Command.NoScript
    // Map vehicle lock state response
    "YHIGH" -> BleResponse.VehicleState.Locked
    "YLOW" -> BleResponse.VehicleState.Unlocked
    "YUNKNOWN" -> BleResponse.VehicleState.Unknown
    // Map unknown response to failed
    else -> BleResponse.Command.Failed
}

/**
 * The when covers all three VehicleState objects, so adding a state forces a new branch here.
 */
fun BleResponse.VehicleState.toLockState(): LockState = when (this) {
    BleResponse.VehicleState.Locked -> LockState.LOCKED
    BleResponse.VehicleState.Unlocked -> LockState.UNLOCKED
    BleResponse.VehicleState.Unknown -> LockState.UNKNOWN
}
