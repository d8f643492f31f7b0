/*
 * Answers a one-time profile proxy request by checking whether the given device is among the
 * profile's connected devices and logging a match under the profile label.
 */
package ai.zalvitor.edgeconnect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log

class WatchProfileListener(
    private val device: BluetoothDevice,
    private val name: String,
    private val mainActivity: MainActivity
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        val connected = proxy.connectedDevices
        if (connected.contains(device)) {
            Log.d("EdgeConnect", "Device connected via $name profile")
        }
        // The proxy is closed right after the single check, so each listener answers once.
        mainActivity.bluetoothAdapter?.closeProfileProxy(profile, proxy)
    }
    override fun onServiceDisconnected(profile: Int) {}
}
