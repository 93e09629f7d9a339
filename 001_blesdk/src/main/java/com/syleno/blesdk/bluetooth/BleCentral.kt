/*
 * Runs BLE scans and tracks connected peripherals through one process-wide shared instance.
 * scanPeripheralByNames starts a scan filtered by device name, arms a 10-second timeout on the
 * main-thread handler, and stops at the first match. scanPeripheral reports every result, with no
 * filter and no timeout. Each discovered address becomes a BlePeripheral, reusing the tracked one
 * when it exists. Peripherals add and remove themselves through internalConnectionCallback, and
 * all results, errors and timeouts go to the callback stored by the last named scan.
 */
package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.syleno.blesdk.ctg.enumerations.ErrorHandler
import com.syleno.blesdk.utils.Logger
import java.util.concurrent.ConcurrentHashMap

class BleCentral {

    /**
     * Keyed by device MAC address.
     */
    private val connectedPeripherals = ConcurrentHashMap<String, BlePeripheral>()

    private var bleCentralCallback: BleCentralCallback? = null
    private var isScanning: Boolean = false
    /**
     * Handed to every newly created BlePeripheral; empty until a named scan sets it.
     */
    private var authKey = ""
    /**
     * An empty list means the scan is unfiltered.
     */
    private var searchedPeripheralNames: List<String> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Reports a timeout only if the scan is still running, so a scan that already matched or
     * failed ends without a timeout error.
     */
    private val scanTimer: Runnable = object : Runnable {
        override fun run() {
            if (isScanning) {
                bleCentralCallback?.onError(ErrorHandler.BleConnectionError.ScanTimeout)
                stopScan()
            }
        }
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // In an unfiltered scan each result is reported, so the same device can be reported
            // more than once.
            if (searchedPeripheralNames.isEmpty()) {
                val blePeripheral = createPeripheral(result.device.address)
                bleCentralCallback?.onDiscoverPeripheral(blePeripheral)
            } else {
                // Devices whose name is null never match, so they are skipped.
                if (searchedPeripheralNames.contains(result.device.name)) {
                    val blePeripheral = createPeripheral(result.device.address)
                    bleCentralCallback?.onDiscoverSpecificPeripheral(blePeripheral)
                    Logger.d(TAG, "reach scan call back")
                    // Stopping here limits the report to one specific peripheral; the pending
                    // timer stays posted but does nothing once isScanning is false.
                    stopScan()
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logger.d(TAG, "Scan failed because of ${scanErrorToString(errorCode)}")
            bleCentralCallback?.onError(ErrorHandler.BleConnectionError.ScanFailed)
            stopScan()
        }

        // Gives a readable label for the log only; callers get the generic ScanFailed error.
        private fun scanErrorToString(errorCode: Int): String = when (errorCode) {
            SCAN_FAILED_ALREADY_STARTED -> "ALREADY STARTED"
            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "APPLICATION REGISTRATION FAILED"
            SCAN_FAILED_FEATURE_UNSUPPORTED -> "FEATURE UNSUPPORTED"
            SCAN_FAILED_INTERNAL_ERROR -> "INTERNAL ERROR"
            else -> "UNKNOWN"
        }
    }

    private val internalConnectionCallback = object : BlePeripheral.InternalConnectionCallback {

        // The containsKey check keeps the first instance registered for an address.
        override fun onConnected(peripheral: BlePeripheral) {
            //Adding connected peripheral into hash map.
            if (!connectedPeripherals.containsKey(peripheral.device.address)) {
                connectedPeripherals[peripheral.device.address] = peripheral
            }
        }

        override fun onDisconnected(peripheral: BlePeripheral) {
            //Removing disconnected peripheral from hash map.
            if (connectedPeripherals.containsKey(peripheral.device.address)) {
                connectedPeripherals.remove(peripheral.device.address)
            }
        }
    }

    /**
     * Disconnects every tracked peripheral, then clears the map.
     */
    fun disconnect() {
        Logger.d(TAG, "Disconnecting ..")

        synchronized(connectedPeripherals) {
            connectedPeripherals.forEach {
                it.value.disconnect()
            }

            connectedPeripherals.clear()
        }
    }

    fun scanPeripheralByNames(
        names: List<String>,
        authKey: String,
        bleCentralCallback: BleCentralCallback
    ) {
        // A call made during a scan is ignored, so the earlier names, key and callback stay in
        // force.
        if (isScanning) {
            Logger.d(TAG, "Your device is currently on scanning state ...")
            return
        }

        Logger.d(TAG, "Start scanning $names ... ")
        this.searchedPeripheralNames = names
        this.authKey = authKey
        this.bleCentralCallback = bleCentralCallback
        startScan()
        // Removing any pending timer before posting keeps exactly one timeout armed per named
        // scan.
        handler.removeCallbacks(scanTimer)
        //Set Timer to prevent user keep in startScanningState
        handler.postDelayed(scanTimer, SCAN_TIMER_DURATION)
    }

    /**
     * No timer is posted here, so the scan runs until stopScan is called or a failure occurs; the
     * earlier authKey and callback stay in place.
     */
    fun scanPeripheral() {
        if (isScanning) {
            Logger.d(TAG, "Your device is currently on scanning state ...")
            return
        }

        Logger.d(TAG, "Start scanning all peripherals ... ")
        this.searchedPeripheralNames = emptyList()
        startScan()
    }

    fun stopScan() {
        if (isScanning) {
            Logger.d(TAG, "Stop scanning devices")
            // The scanner is null while Bluetooth is off; the stop call is then skipped, but the
            // flag is still cleared.
            bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
            isScanning = false
        }
    }

    private fun startScan() {
        bluetoothAdapter.bluetoothLeScanner?.startScan(scanCallback)
        isScanning = true
    }

    private fun createPeripheral(address: String): BlePeripheral {
        val peripheral = connectedPeripherals[address]

        // The address must be in uppercase, colon-separated form, e.g. "00:11:22:AA:BB:CC";
        // otherwise this throws from inside the scan callback.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException(String.format(VALIDATION_ADDRESS_ERROR, address))
        }

        return peripheral ?: BlePeripheral(
            bluetoothAdapter.getRemoteDevice(address),
            internalConnectionCallback,
            authKey
        )
    }

    companion object {
        /**
         * One shared instance, so its scan state and peripheral map are common to all callers.
         */
        val shared: BleCentral = BleCentral()

        private const val VALIDATION_ADDRESS_ERROR = "%s is not a valid bluetooth address. Make sure all alphabetic characters are uppercase."
        private val TAG = BleCentral::class.java.simpleName
        //Scan timer in milliseconds
        private const val SCAN_TIMER_DURATION: Long = 10000
    }
}
