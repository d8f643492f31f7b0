package ai.zalvitor.edgeconnect

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The start: launches the real MainActivity under Robolectric as Android launches it, plays the
 * phone script named by -Dphone for -Dseconds of app time, then prints the screen and writes a
 * screenshot to -Dscreenshot (target/screen.png). Script lines are "SECOND COMMAND [ARGS]":
 *   phone NAME ADDRESS      this phone's own Bluetooth name and address
 *   adapter on|off          switch Bluetooth, broadcasting the state change
 *   grant                   allow the Bluetooth permissions the app asks for
 *   install                 install PTT AI with a launch screen
 *   relay on|off            PTT AI's relay service joins or leaves the running services
 *   bond NAME ADDRESS       pair a device (bond broadcast NONE to BONDED)
 *   connect NAME ADDRESS    the device's link comes up (ACL connected broadcast)
 *   disconnect NAME ADDRESS the device's link drops (ACL disconnected broadcast)
 *   found NAME ADDRESS      a discovery scan finds the device
 *   scan-done               the discovery scan ends
 *   tap fix|pair            tap FIX IT or PAIR HELP
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        // Without -Dphone the script is empty and the app simply runs.
        val script = System.getProperty("phone")?.let { File(it).readLines() } ?: emptyList()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val phone = Phone(activity)
        // Seconds defaults to 5. Script lines whose number falls outside 0 to seconds-1 never run.
        for (second in 0 until System.getProperty("seconds", "5").toInt()) {
            // Commands for a second run in file order before that second of app time passes.
            script.filter { it.substringBefore(' ') == "$second" }.forEach { phone.run(it.substringAfter(' ')) }
            pump(1)
        }
        println(screen(activity))
        // The fixed w411dp-h891dp qualifier sets the window size, and the NATIVE graphics mode
        // makes drawing real pixels.
        val view = activity.window.decorView
        // createBitmap throws if the decor view has not been laid out to a nonzero width and
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("screenshot", "target/screen.png")).outputStream().use {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}

/** Lets the app run: the main looper and the background threads both move on by that much. */
fun pump(seconds: Double) = repeat((seconds * 10).toInt()) {
    // Each 100 ms step advances the paused main looper, then sleeps as long in real time so
    // background threads move on too. Tenths are truncated: pump(0.05) does nothing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(100)
}

fun pump(seconds: Int) = pump(seconds.toDouble())

/** What the screen shows: the status cards, the buttons and the log. */
fun screen(a: MainActivity) = """
    |WATCH   ${a.watchStatus.text} | ${a.watchDetail.text}
    |RELAY   ${a.relayStatus.text} | ${a.relayDetail.text}
    |DATA    ${a.dataStatus.text} | ${a.dataDetail.text}
    |UPLOAD  ${a.uploadCount.text} | ${a.uploadDetail.text}
    |HR ${a.heartRate.text}  SpO2 ${a.spo2.text}
    |[${a.fixItButton.text}]${if (a.fixItButton.isEnabled) "" else " (disabled)"} [${a.pairHelpButton.text}]${if (a.pairHelpButton.isEnabled) "" else " (disabled)"}
    |${a.logStats.text}
    |${a.bottomStatus.text}
    |--- log ---
    |${logOf(a)}""".trimMargin()

fun logOf(a: MainActivity) = a.findViewById<TextView>(R.id.logView).text.toString()

/** The phone around the app, changed as Android changes it and announced by its broadcasts. */
class Phone(private val activity: MainActivity) {
    private val context: Application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter
    // Bonds accumulate here, and the whole set is handed to the adapter on each bond.
    private val bonded = mutableSetOf<BluetoothDevice>()
    private val devices = mutableMapOf<String, BluetoothDevice>()

    /** One device an address, so its bond state holds wherever it shows up. */
    fun device(name: String, address: String): BluetoothDevice =
        devices.getOrPut(address) { ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) } }

    fun run(command: String) {
        val words = command.trim().split(Regex("\\s+"))
        val arg = words.getOrElse(1) { "" }
        // Lazy, so commands without an address never read words[2]; one that needs it and lacks it
        // throws there.
        val device by lazy { device(arg, words[2]) }
        when (words[0]) {
            "phone" -> {
                adapter.setName(arg)
                shadowOf(adapter).setAddress(words[2])
            }
            "adapter" -> {
                // Only OFF and ON are broadcast, never the turning states.
                val states = listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)
                // Read before setState, otherwise previous would already equal the new state.
                val previous = states[if (adapter.isEnabled) 1 else 0]
                val state = states[if (arg == "on") 1 else 0]
                shadowOf(adapter).setState(state)
                send(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state))
            }
            "grant" -> shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            "install" -> {
                // A launcher activity with a MAIN/LAUNCHER filter is added so a launch intent for
                // the package resolves; installing the package alone gives none.
                val launcher = ComponentName(MainActivity.PTT_AI_PACKAGE, "${MainActivity.PTT_AI_PACKAGE}.Launcher")
                shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = MainActivity.PTT_AI_PACKAGE })
                shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
                shadowOf(context.packageManager).addIntentFilterForActivity(launcher,
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            "relay" -> shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(
                if (arg == "on") listOf(ActivityManager.RunningServiceInfo().apply {
                    service = ComponentName(MainActivity.PTT_AI_PACKAGE, MainActivity.RELAY_SERVICE)
                }) else emptyList())
            "bond" -> {
                // The device is marked bonded before the broadcast, so a receiver that queries it
                // sees BONDED. The previous state is always sent as NONE.
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
                bonded.add(device)
                shadowOf(adapter).setBondedDevices(bonded)
                send(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
            }
            "connect", "disconnect" -> {
                // The connected flag is set before the broadcast so a receiver sees the new state.
                shadowOf(device).setConnected(words[0] == "connect")
                val action = if (words[0] == "connect") BluetoothDevice.ACTION_ACL_CONNECTED else BluetoothDevice.ACTION_ACL_DISCONNECTED
                send(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            }
            "found" -> send(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            "scan-done" -> send(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            "tap" -> (if (arg == "fix") activity.fixItButton else activity.pairHelpButton).performClick()
            else -> error("unknown phone command: $command")
        }
    }

    fun send(intent: Intent) = context.sendBroadcast(intent)
}
