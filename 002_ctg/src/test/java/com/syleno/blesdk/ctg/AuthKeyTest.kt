/*
 * Tests BleTerminal's auth-key calls against a local KeyBackend server. The cases cover a second
 * fetch made while one is in flight, offline and wrong-credential errors, reuse of a stored key,
 * renewal, per-terminal removal and a base URL switch. Each result arrives as an event recorded by
 * TerminalTestBase, and waitFor pumps the main looper until it appears.
 */
package com.syleno.blesdk.ctg

import android.net.ConnectivityManager
import com.syleno.blesdk.api.NetworkInstance
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import com.syleno.blesdk.stubs.KeyBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthKeyTest : TerminalTestBase() {
    @Test
    fun fetchStoresTheBackendsKeyAndRefusesASecondCallInFlight() {
        terminal.fetchAuthKey()
        terminal.fetchAuthKey()

        waitFor { events.size == 2 }
        assertEquals(ErrorHandler.BleKeyError.ServerError(500, "Waiting for previous request to finish"), events[0])
        assertEquals("key" to terminal.getAuthKey(), events[1])
        // 64 characters is 32 random bytes written as two hex digits each.
        assertEquals(64, backend.keyOf(TERMINAL_ID)?.length)
        assertEquals(backend.keyOf(TERMINAL_ID), terminal.getAuthKey())
        assertEquals(1, backend.requestCount.get())
    }

    @Test
    fun offlineFetchReportsNoConnectionWithoutARequest() {
        // Removing the active network makes the connectivity check fail, so fetchAuthKey reports
        // NoConnection and no request is made.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        terminal.fetchAuthKey()

        assertEquals(listOf<Any>(ErrorHandler.BleKeyError.NoConnection), events)
        assertEquals(0, backend.requestCount.get())
    }

    @Test
    fun wrongApiKeyGetsTheBackendsRefusal() {
        // The backend answers 401 when the API key differs from the one it was built with.
        newTerminal("wrong-key").fetchAuthKey()

        waitFor { events.isNotEmpty() }
        assertEquals(ErrorHandler.BleKeyError.ServerError(401, "Invalid vendor id or API key"), events[0])
    }

    @Test
    fun prefetchUsesTheStoredKeyWithoutARequest() {
        val key = fetchKey()
        var prefetched = false

        // A new terminal with the same id finds the key stored by the first. The lambda runs
        // before prefetchAuthKey returns, because the check follows with no waiting and the
        // request count stays at one.
        newTerminal().prefetchAuthKey { prefetched = true }

        assertTrue(prefetched)
        assertEquals(key, terminal.getAuthKey())
        assertEquals(1, backend.requestCount.get())
    }

    @Test
    fun randomAuthKeyGetsANewKeyThatTheBackendHolds() {
        val oldKey = fetchKey()

        // updateAuthKey always mints a fresh random key on the backend, replacing the one
        // getAuthKey issued.
        terminal.randomAuthKey()

        waitFor { events.any { it is Pair<*, *> && it.first == "random" } }
        // waitFor stops as soon as the random pair arrives, so it is the last event.
        val newKey = (events.last() as Pair<*, *>).second
        assertNotEquals(oldKey, newKey)
        assertEquals(backend.keyOf(TERMINAL_ID), newKey)
    }

    @Test
    fun eachTerminalStoresAndRemovesOnlyItsOwnKey() {
        val key = fetchKey()
        val other = newTerminal(terminalId = "CTG-0002")
        other.fetchAuthKey()
        // The wait is for both key events, this terminal's and the other's, so both keys are
        // stored before removal.
        waitFor { events.count { it is Pair<*, *> && it.first == "key" } == 2 }

        // removeAuthKey completes before it returns, since "removed" is checked right after with
        // no waiting.
        other.removeAuthKey()

        assertEquals("removed", events.last())
        assertFalse(other.hasKey())
        assertEquals(key, terminal.getAuthKey())
    }

    @Test
    fun setBaseUrlSendsTheNextRequestToTheNewBackend() {
        fetchKey()
        val otherBackend = KeyBackend(VENDOR_ID, API_KEY)
        // The switch happens after the first fetch, so the count on each backend shows where the
        // next request went.
        NetworkInstance.setBaseUrl(otherBackend.url)

        newTerminal().fetchAuthKey()

        waitFor { otherBackend.keyOf(TERMINAL_ID) != null }
        assertEquals(1, backend.requestCount.get())
        assertEquals(1, otherBackend.requestCount.get())
        // tearDown stops only the shared backend, so this extra server is stopped here.
        otherBackend.stop()
    }
}
