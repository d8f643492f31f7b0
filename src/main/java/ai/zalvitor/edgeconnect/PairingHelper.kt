/*
 * Writes a step-by-step Bluetooth pairing guide to the activity's log as one suspend routine. It
 * checks for an adapter and tries to enable Bluetooth if it is off, then prints this phone's name
 * and address. Next it lists bonded devices, marking the ones isWatch accepts along with their
 * connection state. It then runs an 8-second discovery, in which a PairingDiscoveryReceiver fills
 * a list that this function reads only after the receiver is unregistered. Troubleshooting and
 * pairing steps follow, and finishPairingHelp always runs last on the main dispatcher, even after
 * cancellation or an early return.
 */
package ai.zalvitor.edgeconnect

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shows the exact steps to pair the watch with this phone.
 */
suspend fun MainActivity.runPairingHelper() {
    try {
    log("", GRAY)
    log("═══════════════════════════════════════", CYAN)
    log("       🔗 PAIRING HELPER", CYAN)
    log("═══════════════════════════════════════", CYAN)
    log("", GRAY)
    
    // Without an adapter the function returns at once, but the outer finally still calls
    // finishPairingHelp.
    val adapter = bluetoothAdapter ?: run {
        log("✖ No Bluetooth adapter found!", RED)
        return
    }
    
    // Check if Bluetooth is on
    if (!adapter.isEnabled) {
        log("✖ Bluetooth is OFF", RED)
        log("  Turn on Bluetooth first", GRAY)
        log("", GRAY)
        log("Attempting to enable Bluetooth...", BLUE)
        // The result of enable() is not checked; the fixed 2-second wait gives the adapter time to
        // switch on, and on failure the guide still continues with the adapter possibly off.
        try {
            @Suppress("DEPRECATION")
            adapter.enable()
            delay(2000)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("  Failed: " + e.message, RED)
        }
    }
    
    // Get phone info
    log("─── THIS PHONE'S IDENTITY ───", CYAN)
    // If reading the name or address throws, "Unknown" is used so the guide can still print.
    val phoneName = try { adapter.name ?: "Unknown" } catch (e: Exception) { "Unknown" }
    val phoneMac = try { adapter.address ?: "Unknown" } catch (e: Exception) { "Unknown" }
    
    log("", GRAY)
    log("  ★ ★ ★ ★ ★ ★ ★ ★ ★ ★ ★ ★ ★", BLUE)
    log("  ★                         ★", BLUE)
    log("  ★   " + phoneName, BLUE)
    log("  ★                         ★", BLUE)
    log("  ★ ★ ★ ★ ★ ★ ★ ★ ★ ★ ★ ★ ★", BLUE)
    log("", GRAY)
    log("  MAC: " + phoneMac, GRAY)
    log("", GRAY)
    log("  On your WATCH, look for", GREEN)
    log("  \"" + phoneName + "\" in Bluetooth settings", GREEN)
    log("", GRAY)
    
    // Check if watch is already bonded
    log("─── ALREADY PAIRED ───", CYAN)
    
    // A null set or a thrown exception becomes an empty set, which is reported as "No devices
    // paired yet".
    val bonded = try { adapter.bondedDevices ?: emptySet() } catch (e: Exception) { emptySet() }
    var watchFound = false
    
    if (bonded.isEmpty()) {
        log("  No devices paired yet", YELLOW)
    } else {
        for (d in bonded) {
            val name = try { d.name ?: "(unnamed)" } catch (e: Exception) { "(unnamed)" }
            val mac = d.address
            
            if (isWatch(name)) {
                watchFound = true
                log("  ⌚ $name ✓", GREEN)
                log("     $mac", GRAY)
                
                // Check connection status
                val connected = try {
                    // isConnected is looked up by reflection on the device's class; any failure,
                    // such as the method not existing, counts as not connected.
                    d.javaClass.getMethod("isConnected").invoke(d) as Boolean
                } catch (e: Exception) { false }
                
                if (connected) {
                    log("     Status: CONNECTED", GREEN)
                } else {
                    log("     Status: Paired but not connected", YELLOW)
                }
            } else {
                log("  • $name", GRAY)
            }
        }
        
        if (watchFound) {
            log("", GRAY)
            log("  ✓ Watch is already paired!", GREEN)
            log("  Use FIX IT to connect if needed", GRAY)
        }
    }
    
    // Scan for unpaired watches
    log("", GRAY)
    log("─── SCANNING FOR WATCHES ───", CYAN)
    log("  Looking for unpaired devices...", GRAY)
    
    // Filled only by the receiver's callbacks while discovery runs.
    val discoveredDevices = mutableListOf<BluetoothDevice>()
    
    // Adds each new device once by address and logs the unbonded ones and the scan's end.
    val discoveryReceiver = PairingDiscoveryReceiver(this, discoveredDevices)
    
    val filter = IntentFilter().apply {
        addAction(BluetoothDevice.ACTION_FOUND)
        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    }
    registerReceiver(discoveryReceiver, filter)
    
    try {
        adapter.startDiscovery()
        // Discovery runs for a fixed 8 seconds and is then cancelled explicitly;
        // ACTION_DISCOVERY_FINISHED only logs the scan's end, so an early finish does not shorten
        // the wait.
        delay(8000)
        adapter.cancelDiscovery()
    } catch (e: CancellationException) {
        // Discovery is stopped before rethrowing, so a cancelled caller does not leave the radio
        // scanning.
        adapter.cancelDiscovery()
        throw e
    } catch (e: Exception) {
        log("  Scan error: " + e.message, YELLOW)
    } finally {
        // Runs after the scan whether it succeeded, threw or was cancelled, so the receiver never
        // outlives this call; a failure to unregister is ignored.
        try { unregisterReceiver(discoveryReceiver) } catch (e: Exception) { }
    }
    
    // Show results
    val unpairedWatches = discoveredDevices.filter { 
        // A name that is null or throws becomes an empty string.
        val name = try { it.name ?: "" } catch (e: Exception) { "" }
        // Only discovered watches that are not yet bonded count as unpaired.
        isWatch(name) && it.bondState != BluetoothDevice.BOND_BONDED
    }
    
    log("", GRAY)
    if (unpairedWatches.isEmpty()) {
        // The troubleshooting block appears only when no unpaired watch was discovered and no
        // bonded device passes isWatch. For example, with one bonded watch and nothing discovered,
        // it is skipped and only the pairing steps print.
        val noWatchPaired = bonded.none {
            val name = try { it.name ?: "" } catch (e: Exception) { "" }
            isWatch(name)
        }
        if (noWatchPaired) {
            log("─── NO WATCH FOUND ───", YELLOW)
            log("", GRAY)
            log("  Make sure your watch:", GRAY)
            log("  1. Is powered ON", GRAY)
            log("  2. Bluetooth is enabled", GRAY)
            log("  3. Is in pairing mode", GRAY)
            log("     (Settings → Bluetooth)", GRAY)
            log("", GRAY)
            log("  Watch should appear as:", GRAY)
            log("  • QCOM-BTD", CYAN)
            log("  • IS_SW1.1", CYAN)
            log("  • or similar", CYAN)
        }
    }
    
    // Instructions
    log("", GRAY)
    log("─── HOW TO PAIR ───", CYAN)
    log("", GRAY)
    log("  ON THE WATCH:", GREEN)
    log("  1. Go to Settings", GRAY)
    log("  2. Open Bluetooth", GRAY)
    log("  3. Turn Bluetooth ON", GRAY)
    log("  4. Find \"" + phoneName + "\"", GRAY)
    log("  5. Tap to pair", GRAY)
    log("", GRAY)
    log("  ON THIS PHONE:", GREEN)
    log("  1. A pairing request will appear", GRAY)
    log("  2. Confirm the PIN matches", GRAY)
    log("  3. Tap PAIR on both devices", GRAY)
    log("", GRAY)
    log("═══════════════════════════════════════", CYAN)
    log("  After pairing, tap FIX IT to connect", CYAN)
    log("═══════════════════════════════════════", CYAN)
    
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log("Error: " + e.message, RED)
    } finally {
        // NonCancellable lets this cleanup run inside an already cancelled coroutine, and
        // Dispatchers.Main runs finishPairingHelp on the UI thread.
        withContext(NonCancellable + Dispatchers.Main) {
            finishPairingHelp()
        }
    }
}
