/*
 * Turns Android Bluetooth system broadcasts into colour-coded lines in the MainActivity log and
 * keeps the activity's watch-link state and session counters current. Adapter state, profile
 * connection state and bond changes are only reported. ACL connect and disconnect events for
 * devices that isWatch accepts also update watchConnected, watchName, lastConnectionTime and the
 * connect and disconnect counters. The receiver holds the activity directly, so every field it
 * changes is read and written on that one instance.
 */
package ai.zalvitor.edgeconnect

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BtReceiver(private val mainActivity: MainActivity) : BroadcastReceiver() {

    /**
     * Runs on each registered broadcast, and actions not listed below are only written to Logcat.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("EdgeConnect", "BT Broadcast: ${intent.action}")

        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // Both states default to -1 when the extra is absent, and that value is passed to
                // stateName as is.
                val prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)
                val newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                mainActivity.log("", mainActivity.GRAY)
                mainActivity.log("📡 BT ADAPTER STATE CHANGED", mainActivity.BLUE)
                mainActivity.log("  ${mainActivity.stateName(prevState)} → ${mainActivity.stateName(newState)}", mainActivity.GRAY)

                // Only the final ON and OFF states get an extra line, while transitional states
                // are just shown in the arrow line above.
                when (newState) {
                    BluetoothAdapter.STATE_ON -> {
                        mainActivity.log("  ✓ Bluetooth enabled - ready for connections", mainActivity.GREEN)
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        mainActivity.log("  ⚠ Bluetooth disabled - watch will disconnect", mainActivity.YELLOW)
                        // Turning the adapter off clears the link flag without raising
                        // disconnectionCount, so the connect-to-drop ratio counts only ACL
                        // disconnects.
                        mainActivity.watchConnected = false
                    }
                }
            }
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1)
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Reading the device name can throw (for example a SecurityException when the
                // Bluetooth permission is missing), so any exception becomes "?" instead of
                // stopping the receiver.
                val name = try { device?.name ?: "?" } catch (e: Exception) { "?" }
                mainActivity.log("🔄 CONNECTION STATE: ${mainActivity.connectionStateName(state)} ($name)", mainActivity.BLUE)
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // The name falls back to the MAC address, so isWatch may be given an address when
                // the device reports no name.
                val name = try { device?.name ?: device?.address ?: "?" } catch (e: Exception) { "?" }
                val address = try { device?.address ?: "?" } catch (e: Exception) { "?" }
                // DEVICE_TYPE_UNKNOWN is used when the device extra is absent.
                val type = try { mainActivity.deviceTypeName(device?.type ?: BluetoothDevice.DEVICE_TYPE_UNKNOWN) } catch (e: Exception) { "?" }
                mainActivity.log("", mainActivity.GRAY)
                mainActivity.log("⚡ BT ACL CONNECTED", mainActivity.GREEN)
                mainActivity.log("  Device: $name", mainActivity.GRAY)
                mainActivity.log("  Address: $address", mainActivity.GRAY)
                mainActivity.log("  Type: $type", mainActivity.GRAY)
                mainActivity.log("  Source: Android BluetoothDevice broadcast", mainActivity.GRAY)

                // On a match, the flag, name, timestamp and counter are all updated together, so
                // connectionCount rises by one for each watch ACL connect in the session.
                if (mainActivity.isWatch(name)) {
                    mainActivity.watchConnected = true
                    mainActivity.watchName = name
                    mainActivity.lastConnectionTime = System.currentTimeMillis()
                    mainActivity.connectionCount++
                    mainActivity.log("  ✓ Identified as WATCH", mainActivity.GREEN)
                    mainActivity.log("  Connection #${mainActivity.connectionCount} in session", mainActivity.GRAY)
                } else {
                    mainActivity.log("  (not a watch device)", mainActivity.GRAY)
                }
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val name = try { device?.name ?: device?.address ?: "?" } catch (e: Exception) { "?" }
                val address = try { device?.address ?: "?" } catch (e: Exception) { "?" }
                mainActivity.log("", mainActivity.GRAY)
                mainActivity.log("✖ BT ACL DISCONNECTED", mainActivity.RED)
                mainActivity.log("  Device: $name", mainActivity.GRAY)
                mainActivity.log("  Address: $address", mainActivity.GRAY)
                mainActivity.log("  Source: Android BluetoothDevice broadcast", mainActivity.GRAY)

                if (mainActivity.isWatch(name)) {
                    // The duration is read before watchConnected is cleared, which keeps it ahead
                    // of the state change.
                    val duration = mainActivity.connectionDuration
                    mainActivity.watchConnected = false
                    mainActivity.disconnectionCount++
                    mainActivity.log("  ✖ WATCH LINK LOST", mainActivity.RED)
                    mainActivity.log("  Was connected: $duration", mainActivity.GRAY)
                    mainActivity.log("  Disconnection #${mainActivity.disconnectionCount} in session", mainActivity.GRAY)
                    // Example: three watch connects and two drops log "Ratio: 3 connects / 2
                    // drops".
                    mainActivity.log("  Ratio: ${mainActivity.connectionCount} connects / ${mainActivity.disconnectionCount} drops", mainActivity.GRAY)
                }
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val bondDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Missing bond states default to -1 before bondStateName formats them.
                val prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                val newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                val deviceName = try { bondDevice?.name ?: bondDevice?.address ?: "?" } catch (e: Exception) { "?" }
                mainActivity.log("", mainActivity.GRAY)
                mainActivity.log("🔗 BOND STATE CHANGED", mainActivity.BLUE)
                mainActivity.log("  Device: $deviceName", mainActivity.GRAY)
                mainActivity.log("  ${mainActivity.bondStateName(prevState)} → ${mainActivity.bondStateName(newState)}", mainActivity.GRAY)
            }
        }
    }
}
