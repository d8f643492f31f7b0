/*
 * Handles Bluetooth discovery broadcasts during pairing. Each device address not yet in the
 * caller's shared list is added to it, and unbonded devices are logged, in green when isWatch
 * accepts the name. When discovery finishes, a line is logged. The list is only ever added to
 * here, so a device is skipped if the list already holds its address.
 */
package ai.zalvitor.edgeconnect

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

class PairingDiscoveryReceiver(
    private val activity: MainActivity,
    private val discoveredDevices: MutableList<BluetoothDevice>
) : android.content.BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // A found-device broadcast without a device extra is ignored.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // Each address is reported only once per scan
                if (discoveredDevices.none { it.address == device.address }) {
                    discoveredDevices.add(device)
                    // If reading the name or bond state throws, the code uses "(unnamed)" and not
                    // bonded, so the receiver keeps running.
                    val name = try { device.name ?: "(unnamed)" } catch (e: Exception) { "(unnamed)" }
                    val isBonded = try { device.bondState == BluetoothDevice.BOND_BONDED } catch (e: Exception) { false }

                    if (!isBonded) {
                        if (activity.isWatch(name)) {
                            activity.log("  ⌚ FOUND: $name", activity.GREEN)
                            activity.log("     ${device.address}", activity.GRAY)
                        } else if (name != "(unnamed)") {
                            activity.log("  • Found: $name", activity.GRAY)
                        }
                    }
                }
            }

            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                activity.log("  Scan complete", activity.GRAY)
            }
        }
    }
}
