/*
 * Runs the SDK end to end inside a Robolectric test. A KeyBackend and a VehicleTerminal start, and
 * the terminal fetches its key and connects once the key arrives. It then sends the requested
 * actions one at a time, each reply triggering the next. The actions, apiKey and terminalId system
 * properties replace the defaults. A loop pumps the main looper until an error or the last action
 * sets done, or for at most 3,000 steps.
 */
package com.syleno.blesdk.example

import android.os.Handler
import android.os.Looper
import com.syleno.blesdk.api.NetworkInstance
import com.syleno.blesdk.bluetooth.BleResponse
import com.syleno.blesdk.ctg.BleListener
import com.syleno.blesdk.ctg.BleTerminal
import com.syleno.blesdk.ctg.enumerations.BleAction
import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import com.syleno.blesdk.stubs.KeyBackend
import com.syleno.blesdk.stubs.VehicleTerminal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plays the app against the stand-ins from stubs/; the README gives its command. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * Set from the listener and read by the pump loop below.
     */
    @Volatile
    private var done = false

    @Test
    fun run() {
        val backend = KeyBackend("vendor-7", "api-key-7")
        VehicleTerminal("CTG-0001", backend).start()
        NetworkInstance.setBaseUrl(backend.url)
        // Names are comma-separated and trimmed, so "LOCK, HORN" gives LOCK then HORN. An unknown
        // name makes valueOf throw IllegalArgumentException.
        val actions = System.getProperty("actions", "LOCK,GET_LOCK_STATE,UNLOCK,GET_LOCK_STATE")
            .split(",").map { BleAction.valueOf(it.trim()) }.toMutableList()
        val terminal = BleTerminal(
            RuntimeEnvironment.getApplication(), "vendor-7", System.getProperty("apiKey", "api-key-7"),
            "SG", System.getProperty("terminalId", "CTG-0001")
        )
        // Takes actions from the front in order; when none remain, it ends the run.
        val sendNext = { if (actions.isEmpty()) done = true else terminal.sendAction(actions.removeAt(0)) }

        terminal.bleListener = object : BleListener {
            override fun onGetAuthKeySuccess(terminal: BleTerminal, key: String) {
                println("Got auth key $key")
                // Posting defers the scan until this callback has returned.
                Handler(Looper.getMainLooper()).post { terminal.scanAndConnectToPeripheral() }
            }

            override fun onRandomAuthKeySuccess(key: String) = println("New auth key $key")

            override fun onRemoveAuthKeySuccess() = println("Auth key removed")

            override fun onError(errorHandler: ErrorHandler) {
                println("Error: $errorHandler")
                done = true
            }

            override fun onConnectionStateChanged(terminal: BleTerminal, state: BleConnectionState) {
                println("Connection: $state")
                // Only CONNECTED sends the first action; other states are just printed.
                if (state == BleConnectionState.CONNECTED) sendNext()
            }

            override fun onActionResponse(terminal: BleTerminal, action: BleAction?, response: BleResponse) {
                println("$action -> ${response.javaClass.simpleName}")
                // Each reply sends the next action, so at most one command is outstanding.
                sendNext()
            }
        }
        terminal.fetchAuthKey()
        var steps = 0
        // 3,000 steps of 10 ms looper time give the run at most 30 s of looper time.
        while (!done && steps++ < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // Prints the lock state kept from the last VehicleState reply, with the connection state.
        println("Lock state: ${terminal.lockState}, connection: ${terminal.getBleConnectionState()}")
        terminal.disconnect()
        backend.stop()
    }
}
