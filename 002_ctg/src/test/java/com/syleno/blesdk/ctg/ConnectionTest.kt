/*
 * Tests BleTerminal's scan, connect, command and disconnect paths against a VehicleTerminal on
 * Robolectric's Bluetooth shadows, with keys issued by KeyBackend. connect() starts the vehicle,
 * fetches a key and waits for CONNECTED. send() sends one action and returns the first event that
 * follows. The cases cover missing and short keys, replies and lock state, a refused key, scan
 * timeout, disconnect, Bluetooth switching off, and a raw BleCentral scan.
 */
package com.syleno.blesdk.ctg

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import com.syleno.blesdk.bluetooth.BleCentral
import com.syleno.blesdk.bluetooth.BleCentralCallback
import com.syleno.blesdk.bluetooth.BlePeripheral
import com.syleno.blesdk.bluetooth.BleResponse
import com.syleno.blesdk.ctg.enumerations.BleAction
import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import com.syleno.blesdk.ctg.enumerations.LockState
import com.syleno.blesdk.stubs.VehicleTerminal
import com.syleno.blesdk.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ConnectionTest : TerminalTestBase() {
    /**
     * JUnit builds a new test instance per test, so every test gets its own vehicle.
     */
    private val vehicle = VehicleTerminal(TERMINAL_ID, backend)

    private fun connect() {
        vehicle.start()
        fetchKey()
        terminal.scanAndConnectToPeripheral()
        waitFor { events.contains(BleConnectionState.CONNECTED) }
    }

    private fun send(action: BleAction): Any {
        // Counting events first makes the next event the action's reply, assuming one event per
        // action.
        val count = events.size
        terminal.sendAction(action)
        waitFor { events.size > count }
        return events.last()
    }

    private fun bluetoothState(state: Int) {
        // Feeds the adapter state broadcast to registered receivers, then runs the main looper
        // briefly so they handle it.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        idle(10)
    }

    /**
     * idleFor advances the main looper's clock, so delayed work runs without real waiting.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun missingOrShortKeyIsRefusedBeforeScanning() {
        // No key is stored yet, so this gives KeyNotFound. Keys live under "GETGO_AUTH_KEY_" plus
        // the terminal id, and a 10-character key then gives KeyInvalid. Both are refused before
        // any scan, since no other event is recorded.
        terminal.scanAndConnectToPeripheral()
        Prefs.putString("GETGO_AUTH_KEY_$TERMINAL_ID", "0123456789")
        terminal.scanAndConnectToPeripheral()

        assertEquals(
            listOf(ErrorHandler.BleConnectionError.KeyNotFound, ErrorHandler.BleConnectionError.KeyInvalid),
            events
        )
    }

    @Test
    fun actionsGetTheTerminalsReplies() {
        connect()
        send(BleAction.LOCK)
        // After LOCK the vehicle reports "YHIGH", which becomes Locked and sets the terminal's
        // lockState.
        assertEquals(BleAction.GET_LOCK_STATE to BleResponse.VehicleState.Locked, send(BleAction.GET_LOCK_STATE))
        assertEquals(LockState.LOCKED, terminal.lockState)

        // Runs every action in declaration order. An unlocking action comes before GET_LOCK_STATE,
        // so that reply and the final lockState are unlocked.
        val replies = BleAction.values().map { send(it) }

        assertEquals(LockState.UNLOCKED, terminal.lockState)
        // VEHICLE_GET_CONFIG gets "V", which is NoScript. The reply to VEHICLE_GET_STATUS arrives
        // with no matching action, so the pair holds null.
        assertEquals(
            BleAction.values().take(5).map { it to BleResponse.Command.Success } + listOf(
                BleAction.GET_LOCK_STATE to BleResponse.VehicleState.Unlocked,
                BleAction.VEHICLE_GET_CONFIG to BleResponse.Command.NoScript,
                null to BleResponse.Command.NoScript
            ),
            replies
        )
    }

    @Test
    fun keyRefusedByTheTerminalDisconnects() {
        vehicle.start()
        // Sixty-four zeros pass the terminal's length check. The backend holds no key for this
        // terminal, so the vehicle answers "X".
        Prefs.putString("GETGO_AUTH_KEY_$TERMINAL_ID", "0".repeat(64))

        terminal.scanAndConnectToPeripheral()

        waitFor { events.contains(BleConnectionState.DISCONNECTED) }
        // KeyInvalid is recorded before the DISCONNECTED that follows it.
        assertEquals(ErrorHandler.BleConnectionError.KeyInvalid, events[0])
        assertEquals(BleConnectionState.DISCONNECTED, terminal.getBleConnectionState())
    }

    @Test
    fun noTerminalInRangeTimesOutAfterTenSeconds() {
        // This vehicle advertises under another id, so the scan never finds CTG-0001.
        VehicleTerminal("CTG-9999", backend).start()
        fetchKey()

        terminal.scanAndConnectToPeripheral()
        // After 9,900 ms only the key event is recorded; passing 10,100 ms brings the ScanTimeout.
        idle(9_900)
        assertEquals(1, events.size)
        idle(200)

        assertEquals(ErrorHandler.BleConnectionError.ScanTimeout, events.last())
    }

    @Test
    fun fetchedKeyConnectsAndDisconnectLetsGo() {
        connect()
        assertEquals(BleConnectionState.CONNECTED, terminal.getBleConnectionState())

        terminal.disconnect()

        assertEquals(BleConnectionState.DISCONNECTED, events.last())
        assertEquals(BleConnectionState.DISCONNECTED, terminal.getBleConnectionState())
        // disconnect leaves no broadcast receiver registered with the context.
        assertTrue(shadowOf(context).registeredReceivers.isEmpty())
    }

    @Test
    fun bluetoothSwitchedOffIsReportedThenDisconnects() {
        connect()

        // Bluetooth turning off is reported as BluetoothDisabled. A later STATE_TURNING_OFF then
        // finds the terminal disconnected.
        bluetoothState(BluetoothAdapter.STATE_OFF)
        assertEquals(ErrorHandler.BleConnectionError.BluetoothDisabled, events.last())
        bluetoothState(BluetoothAdapter.STATE_TURNING_OFF)

        assertEquals(BleConnectionState.DISCONNECTED, terminal.getBleConnectionState())
    }

    @Test
    fun centralScanWithoutNamesReportsEveryDeviceAndGoesOn() {
        vehicle.start()
        VehicleTerminal("CTG-0002", backend, "C0:FF:EE:00:00:02").start()
        val found = mutableListOf<String>()

        // With an empty name list, every advertisement reaches onDiscoverPeripheral.
        BleCentral.shared.scanPeripheralByNames(emptyList(), "", object : BleCentralCallback {
            override fun onDiscoverPeripheral(peripheral: BlePeripheral) {
                found += peripheral.device.address
            }

            override fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral) {}

            override fun onError(errorHandler: ErrorHandler) {}
        })
        // Both vehicles advertise every 100 ms, so 250 ms gives two rounds: four results from two
        // addresses.
        idle(250)
        BleCentral.shared.stopScan()
        // Idling again after stopScan checks that no further results are added.
        idle(250)

        assertEquals(listOf(vehicle.address, "C0:FF:EE:00:00:02"), found.distinct())
        assertEquals(4, found.size)
    }
}
