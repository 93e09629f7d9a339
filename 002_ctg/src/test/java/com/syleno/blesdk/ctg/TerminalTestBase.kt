/*
 * Shared setup for the BleTerminal tests under Robolectric. Each test gets a fresh KeyBackend on a
 * free local port and a terminal whose listener records every callback into events.
 * NetworkInstance is pointed at that backend before the test, and the terminal is disconnected and
 * the backend stopped after it. Events are strings, pairs, states or ErrorHandler values, so tests
 * compare them with plain equality.
 */
package com.syleno.blesdk.ctg

import android.os.Looper
import com.syleno.blesdk.api.NetworkInstance
import com.syleno.blesdk.bluetooth.BleResponse
import com.syleno.blesdk.ctg.enumerations.BleAction
import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import com.syleno.blesdk.stubs.KeyBackend
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
abstract class TerminalTestBase {
    /**
     * Field initializers run in order: backend and events must exist before newTerminal, because
     * its listener appends to events.
     */
    protected val context = RuntimeEnvironment.getApplication()
    protected val backend = KeyBackend(VENDOR_ID, API_KEY)
    /**
     * Iterating a CopyOnWriteArrayList reads a snapshot, so checks in waitFor cannot collide with
     * appends.
     */
    protected val events = CopyOnWriteArrayList<Any>()
    protected val terminal = newTerminal()

    @Before
    fun pointAtBackend() {
        NetworkInstance.setBaseUrl(backend.url)
    }

    @After
    fun tearDown() {
        terminal.disconnect()
        backend.stop()
    }

    protected fun newTerminal(apiKey: String = API_KEY, terminalId: String = TERMINAL_ID) =
        BleTerminal(context, VENDOR_ID, apiKey, "SG", terminalId).apply { bleListener = RecordingListener() }

    protected fun waitFor(condition: () -> Boolean) {
        // Up to 1,000 rounds of 10 ms looper time plus 10 ms real sleep, about 10 s of each,
        // before failing. The looper runs main-thread work while the sleep leaves time for the
        // HTTP server.
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // The failure message lists the events recorded so far.
        fail("Timed out; events: $events")
    }

    protected fun fetchKey(): String {
        terminal.fetchAuthKey()
        // Any earlier key event would end this wait at once, so call it before other fetches.
        waitFor { events.any { it is Pair<*, *> && it.first == "key" } }
        return terminal.getAuthKey()
    }

    /**
     * An inner class, so each callback can append to this test's events.
     */
    private inner class RecordingListener : BleListener {
        override fun onGetAuthKeySuccess(terminal: BleTerminal, key: String) {
            events += "key" to key
        }

        override fun onRandomAuthKeySuccess(key: String) {
            events += "random" to key
        }

        override fun onRemoveAuthKeySuccess() {
            events += "removed"
        }

        override fun onError(errorHandler: ErrorHandler) {
            events += errorHandler
        }

        override fun onConnectionStateChanged(terminal: BleTerminal, state: BleConnectionState) {
            events += state
        }

        override fun onActionResponse(terminal: BleTerminal, action: BleAction?, response: BleResponse) {
            events += action to response
        }
    }

    companion object {
        const val VENDOR_ID = "vendor-7"
        const val API_KEY = "api-key-7"
        const val TERMINAL_ID = "CTG-0001"
    }
}
