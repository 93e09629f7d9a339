/*
 * Manages one vehicle terminal over the shared BLE central. It keeps a per-terminal auth key in
 * preferences, either reading the stored key or fetching it through AuthKeyRepository. It scans
 * for a peripheral named by terminalId, connects it with a peripheral callback, and maps public
 * BleAction values to internal command bytes and back. Results and errors reach the caller through
 * bleListener. A Bluetooth state receiver is registered when scanning or fetching starts and is
 * unregistered in disconnect().
 */
package com.syleno.blesdk.ctg

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.syleno.blesdk.bluetooth.BleCentral
import com.syleno.blesdk.bluetooth.BleCentralCallback
import com.syleno.blesdk.bluetooth.BleInternalCommand
import com.syleno.blesdk.bluetooth.BlePeripheral
import com.syleno.blesdk.ctg.enumerations.BleAction
import com.syleno.blesdk.ctg.enumerations.BleConnectionState
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import com.syleno.blesdk.ctg.enumerations.LockState
import com.syleno.blesdk.repository.AuthKeyRepository
import com.syleno.blesdk.utils.Prefs
import com.syleno.blesdk.utils.isConnected

class BleTerminal(
    private val context: Context, private val vendorId: String,
    private val apiKey: String, private val countryCode: String, val terminalId: String
) {
    /**
     * Shared central instance; disconnect() synchronizes on this object, so stopping the scan,
     * disconnecting and unregistering run as one block.
     */
    private val bleCentral = BleCentral.shared

    /**
     * Publicly readable, but only code inside the module can write it.
     */
    var lockState = LockState.UNKNOWN
        internal set
    /**
     * When null, sendAction does nothing and getBleConnectionState reports DISCONNECTED.
     */
    internal var currentPeripheral: BlePeripheral? = null

    /**
     * Blocks overlapping key requests: it is set true before the repository call and cleared in
     * both the success and the error callback.
     */
    private var isFetching = false

    companion object {
        private val TAG: String = BleTerminal::class.java.simpleName
    }

    private val bleCentralCallback = object : BleCentralCallback {
        override fun onDiscoverPeripheral(peripheral: BlePeripheral) {
            // not in use. we connect directly
        }

        // The scan is filtered on terminalId, so a match here is connected at once.
        override fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral) {
            connect(peripheral)
        }

        override fun onError(errorHandler: ErrorHandler) {
            // Errors from the central are posted to the main looper before they reach the
            // listener.
            Handler(Looper.getMainLooper()).post {
                bleListener?.onError(errorHandler)
            }
        }
    }

    /**
     * Prefs must be built before any key lookup, so this runs during construction.
     */
    init {
        initSharedPreferences(context)
    }

    var bleListener: BleListener? = null
    /**
     * Receives this terminal so peripheral events can reach its state and listener.
     */
    private val blePeripheralCallback = BleTerminalPeripheralCallback(this)

    /**
     * The receiver is registered before the key checks, so it stays registered even when an error
     * return follows. An empty key reports KeyNotFound. Any other length than 64 reports
     * KeyInvalid: for example, a 32-character key stops here and no scan starts.
     */
    fun scanAndConnectToPeripheral() {
        registerReceiver()
        val authKey = getAuthKey()

        if (authKey.isEmpty()) {
            bleListener?.onError(ErrorHandler.BleConnectionError.KeyNotFound)
            return
        }

        if (authKey.length != 64) {
            bleListener?.onError(ErrorHandler.BleConnectionError.KeyInvalid)
        } else {
            bleCentral.scanPeripheralByNames(listOf(terminalId),authKey,bleCentralCallback)
        }
    }

    fun fetchAuthKey() {
        registerReceiver()
        // Passing checkEmptyAuthKey = false forces a server fetch even when a key is stored, and
        // the result replaces it.
        fetchAuthKey(terminalId, vendorId, apiKey, countryCode, checkEmptyAuthKey = false)
    }

    fun disconnect() {
        synchronized(bleCentral) {
            bleCentral.stopScan()
            bleCentral.disconnect()
            unRegisterReceiver()
        }
    }

    fun sendAction(action: BleAction) {
        currentPeripheral?.sendCommand(toBleCommand(action))
    }

    fun prefetchAuthKey(onSuccess: () -> Unit) {
        // This uses the default check, so a stored key is returned without a network request. The
        // key itself is not passed to onSuccess.
        fetchAuthKey(terminalId, vendorId, apiKey, countryCode, onSuccess = { onSuccess() })
    }

    fun removeAuthKey() {
        try {
            // After removal, hasKey() returns false and scanAndConnectToPeripheral reports
            // KeyNotFound.
            Prefs.remove("GETGO_AUTH_KEY_$terminalId")
            bleListener?.onRemoveAuthKeySuccess()
        } catch (e: Exception) {
            bleListener?.onError(ErrorHandler.BleKeyError.RemoveAuthKeyFailed)
        }
    }

    fun randomAuthKey() {
        // The new key is handed to the listener, and this method does not store it.
        AuthKeyRepository.update(
            terminalId, vendorId, apiKey, countryCode,
            {
                bleListener?.onRandomAuthKeySuccess(it)
            },
            {
                bleListener?.onError(it)
            }
        )
    }

    fun hasKey(): Boolean {
        // Uses isNotBlank, so a whitespace-only key counts as no key here, while the scan's
        // isEmpty check would pass it on to the length check.
        return getAuthKey().isNotBlank()
    }

    fun getBleConnectionState(): BleConnectionState {
        val connectionState = currentPeripheral?.let {
            mapToBleConnectionState(it.getBluetoothState())
        }
        return connectionState ?: BleConnectionState.DISCONNECTED
    }

    private fun mapToBleConnectionState(deviceState: Int): BleConnectionState {
        // Any other state, such as disconnecting, maps to DISCONNECTED.
        return when (deviceState) {
            BluetoothProfile.STATE_CONNECTED -> BleConnectionState.CONNECTED
            BluetoothProfile.STATE_CONNECTING -> BleConnectionState.CONNECTING
            else -> BleConnectionState.DISCONNECTED
        }
    }

    private fun fetchAuthKey(
        terminalId: String,
        vendorId: String,
        apiKey: String,
        countryCode: String,
        onSuccess: (String) -> Unit = {},
        checkEmptyAuthKey: Boolean? = true
    ) {
        // A second call while a request is in flight reports ServerError 500 with this message,
        // contacts no server and never calls onSuccess.
        if (isFetching) {
            bleListener?.onError(
                ErrorHandler.BleKeyError.ServerError(
                    500,
                    "Waiting for previous request to finish"
                )
            )
            return
        }
        // This check comes before the cache check, so without a network connection even a stored
        // key is not returned.
        if (!context.isConnected()) {
            bleListener?.onError(ErrorHandler.BleKeyError.NoConnection)
            return
        }
        // checkEmptyAuthKey is nullable, and only true allows the stored key; false or null always
        // fetches.
        if (getAuthKey().isNotBlank() && checkEmptyAuthKey == true) {
            onSuccess(getAuthKey())
            isFetching = false
        } else {
            isFetching = true
            AuthKeyRepository.get(
                terminalId, vendorId, apiKey, countryCode,
                {
                    // saveAuthKey also fires onGetAuthKeySuccess, so the listener sees the key
                    // before onSuccess runs.
                    saveAuthKey(it)
                    isFetching = false
                    onSuccess(it)
                },
                { error ->
                    isFetching = false
                    bleListener?.onError(error)
                },
            )
        }
    }

    private fun saveAuthKey(key: String) {
        try {
            Prefs.putString("GETGO_AUTH_KEY_$terminalId", key)
            bleListener?.onGetAuthKeySuccess(this, key)
        } catch (e: Exception) {
            bleListener?.onError(ErrorHandler.BleKeyError.SaveKeyFailed)
        }
    }

    fun getAuthKey(): String {
        // Returns an empty string when no key has been saved for this terminal.
        return Prefs.getString("GETGO_AUTH_KEY_$terminalId", "")
    }

    private fun connect(peripheral: BlePeripheral) {
        // The callback is attached before connecting so that early connection events reach it.
        peripheral.setPeripheralCallback(blePeripheralCallback)
        peripheral.connect(context)
    }

    /**
     * The when covers every BleAction, so adding an enum value forces a new mapping here.
     */
    private fun toBleCommand(action: BleAction) = when (action) {
        BleAction.LOCK -> BleInternalCommand.LOCK_VEHICLE
        BleAction.UNLOCK -> BleInternalCommand.UNLOCK_VEHICLE
        BleAction.UNLOCK_NOKEYFOB -> BleInternalCommand.VEHICLE_ACTION_3
        BleAction.HEADLIGHT -> BleInternalCommand.VEHICLE_ACTION_1
        BleAction.HORN -> BleInternalCommand.VEHICLE_ACTION_2
        BleAction.GET_LOCK_STATE -> BleInternalCommand.VEHICLE_LOCK_STATE
        BleAction.VEHICLE_GET_CONFIG -> BleInternalCommand.VEHICLE_GET_CONFIG
        BleAction.VEHICLE_GET_STATUS -> BleInternalCommand.VEHICLE_GET_STATUS
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing extra yields ERROR, which matches neither branch and is ignored.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    // STATE_OFF only reports the error; teardown already happened during
                    // STATE_TURNING_OFF.
                    BluetoothAdapter.STATE_OFF -> {
                        bleListener?.onError(ErrorHandler.BleConnectionError.BluetoothDisabled)
                    }

                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        disconnect()
                    }
                }
            }
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(bluetoothStateReceiver, intentFilter)
    }

    private fun unRegisterReceiver() {
        // Unregistering a receiver that is not registered throws, and swallowing that lets
        // disconnect() be called repeatedly.
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Reverse of toBleCommand for command bytes coming back from the peripheral; any byte not
     * listed returns null.
     */
    internal fun convertToAction(command: Byte): BleAction? = when (command) {
        BleInternalCommand.LOCK_VEHICLE.commandId -> BleAction.LOCK
        BleInternalCommand.UNLOCK_VEHICLE.commandId -> BleAction.UNLOCK
        BleInternalCommand.VEHICLE_ACTION_3.commandId -> BleAction.UNLOCK_NOKEYFOB
        BleInternalCommand.VEHICLE_ACTION_1.commandId -> BleAction.HEADLIGHT
        BleInternalCommand.VEHICLE_ACTION_2.commandId -> BleAction.HORN
        BleInternalCommand.VEHICLE_LOCK_STATE.commandId -> BleAction.GET_LOCK_STATE
        BleInternalCommand.VEHICLE_GET_CONFIG.commandId -> BleAction.VEHICLE_GET_CONFIG
        else -> {
            null
        }
    }

    //preferences related code
    private fun initSharedPreferences(context: Context) {
        // Builds the Prefs store used by getAuthKey, saveAuthKey and removeAuthKey; it is named
        // after the app package and uses private mode.
        Prefs.Builder()
            .setContext(context)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(context.packageName)
            .setUseDefaultSharedPreference(true)
            .build()
    }
}
