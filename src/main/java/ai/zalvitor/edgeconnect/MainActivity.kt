/*
 * Runs a one-screen diagnostic for a phone-side sensor relay. onCreate inflates the views,
 * registers btReceiver for five Bluetooth broadcasts, asks for the Bluetooth permissions on
 * Android 12 and later, and starts three coroutines on one MainScope: two on the main thread and
 * one on Dispatchers.IO. The mutable fields below are shared state. The receiver, the logcat
 * parser, the relay poller and the fix flow write them and read them, and log() is the one path
 * for putting text on screen from any thread. A FIX IT tap runs performAutoFix, which diagnoses,
 * runs fixStep-wrapped actions in a fixed order, then diagnoses again and explains what remains.
 * onDestroy unregisters the receiver, cancels the scope and kills the logcat child, so nothing
 * keeps writing after the views are gone.
 */
package ai.zalvitor.edgeconnect

import ai.zalvitor.edgeconnect.databinding.ActivityMainBinding
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one screen: status cards refreshed each second, a coloured log, and the FIX IT and PAIR HELP
 * buttons. Bluetooth broadcasts, the relay's logcat lines and the phone's running services keep
 * the state below current.
 */
class MainActivity : Activity() {

    /**
     * PTT_AI_PACKAGE and RELAY_SERVICE are joined into the ComponentName and the explicit Intent
     * used to find and start the relay, so RELAY_SERVICE must stay the fully qualified class name
     * inside that package.
     */
    companion object {
        const val PTT_AI_PACKAGE = "ai.zalvitor.pttai"
        const val RELAY_SERVICE = "$PTT_AI_PACKAGE.SensorRelayService"
        // The names the pairing helper tells the user to look for; later versions share a prefix.
        val WATCH_NAMES = listOf("QCOM-BTD", "IS_SW")
        /**
         * Captures the digit run in lines such as "Uploaded 50 records"; parseLogLine adds group 1
         * to uploadedTotal.
         */
        private val UPLOADED = Regex("Uploaded (\\d+) records")
    }

    /**
     * Packed ARGB ints from Color.parseColor, chosen by meaning: GREEN for success, RED for
     * failure, YELLOW for warnings, GRAY for detail, BLUE and CYAN for headers.
     */
    val GRAY = Color.parseColor("#8B949E")
    val BLUE = Color.parseColor("#58A6FF")
    val GREEN = Color.parseColor("#3FB950")
    val YELLOW = Color.parseColor("#D29922")
    val RED = Color.parseColor("#F85149")
    val CYAN = Color.parseColor("#39C5CF")

    /**
     * Set in onCreate, so any getter below throws UninitializedPropertyAccessException if it is
     * read before setContentView runs.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * These are getters rather than stored views, so they read the binding at each call and can be
     * declared before it exists.
     */
    val watchStatus get() = binding.watchStatus
    val watchDetail get() = binding.watchDetail
    val relayStatus get() = binding.relayStatus
    val relayDetail get() = binding.relayDetail
    val dataStatus get() = binding.dataStatus
    val dataDetail get() = binding.dataDetail
    val uploadCount get() = binding.uploadCount
    val uploadDetail get() = binding.uploadDetail
    val heartRate get() = binding.heartRate
    val spo2 get() = binding.spo2
    val logStats get() = binding.logStats
    val bottomStatus get() = binding.bottomStatus
    val fixItButton get() = binding.fixItButton
    val pairHelpButton get() = binding.pairHelpButton

    // Watch link, kept by BtReceiver and the logcat monitor
    var watchConnected = false
    var watchName = ""
    /**
     * Epoch milliseconds, where 0 means unset; connectionDuration reports that case as "unknown".
     */
    var lastConnectionTime = 0L
    var connectionCount = 0
    var disconnectionCount = 0

    // Relay, data and uploads, kept by pollRelayState and the logcat monitor
    var relayRunning = false
    /**
     * Set to the current epoch milliseconds whenever a logcat line carries a heart_rate or spo2
     * value.
     */
    var lastWatchDataTime = 0L
    /**
     * Running sum of counts from "Uploaded N records" lines, while zerobusSuccessCount counts the
     * lines themselves. Lines of 50 and 20 give 70 and 2.
     */
    var uploadedTotal = 0
    var zerobusSuccessCount = 0
    var zerobusErrorCount = 0
    /**
     * Last parsed readings, which stay 0 until the first heart_rate= or spo2= value arrives.
     */
    var lastHeartRate = 0
    var lastSpo2 = 0
    var hrCount = 0
    var spo2Count = 0
    /**
     * Counts lines that have at least one reading. A line with both heart_rate and spo2 adds 1
     * here and 1 to each of hrCount and spo2Count.
     */
    var dataPacketCount = 0

    /**
     * One-run guards. Each is set on the main thread in its click listener before the IO coroutine
     * starts, so a second tap finds it already true.
     */
    var isFixing = false
    var isPairingMode = false

    /**
     * A 24-hour clock with seconds, e.g. 14:05:09. Locale.US keeps the digits ASCII whatever the
     * phone's language.
     */
    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * Lazy, so the service lookup happens on first use, once the activity is a usable Context. It
     * is null when there is no BluetoothManager or no adapter.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy { getSystemService(BluetoothManager::class.java)?.adapter }

    /**
     * MainScope runs on Dispatchers.Main with a SupervisorJob, so a failing child does not cancel
     * its siblings; onDestroy cancels them all.
     */
    private val scope = MainScope()
    /**
     * The receiver is given this activity so it can reach the shared fields and log().
     */
    private val btReceiver = BtReceiver(this)
    /**
     * Kept so onDestroy can destroy the logcat child, which closes the stream monitorLogcat is
     * blocked reading.
     */
    private var logcatProcess: Process? = null

    /**
     * The binding must exist before the receiver or any coroutine can touch a view, so inflation
     * comes first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The five actions cover adapter on/off, adapter connection state, ACL link up and down,
        // and bond changes.
        registerReceiver(btReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        })
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31, so older
        // versions skip the request. The answer is not handled here; diagnoseIssues checks the
        // grant again on each run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), 1)
        }
        fixItButton.setOnClickListener {
            if (!isFixing) {
                isFixing = true
                fixItButton.isEnabled = false
                // Uses the IO dispatcher; the flow switches to Dispatchers.Main itself for the
                // calls that touch views.
                scope.launch(Dispatchers.IO) { performAutoFix() }
            }
        }
        pairHelpButton.setOnClickListener {
            // The same one-run guard as FIX IT, here for the pairing helper.
            if (!isPairingMode) {
                isPairingMode = true
                pairHelpButton.isEnabled = false
                scope.launch(Dispatchers.IO) { runPairingHelper() }
            }
        }
        scope.launch { updateUiLoop() }
        // The logcat read blocks its thread for as long as the activity lives, so it runs on IO.
        scope.launch(Dispatchers.IO) { startLogcatMonitor() }
        scope.launch { monitorRelayState() }
    }

    override fun onDestroy() {
        // Unregistering first stops broadcasts from landing mid-teardown. Cancelling the scope
        // ends the loops, and destroying the process ends the stream that monitorLogcat is blocked
        // on.
        unregisterReceiver(btReceiver)
        scope.cancel()
        logcatProcess?.destroy()
        super.onDestroy()
    }

    /** Appends one coloured line to the log from any thread and keeps the log scrolled down. */
    fun log(text: String, color: Int) {
        // The span colours the whole line, newline included, and append keeps the spans of earlier
        // lines. The scroll is posted so it runs after the TextView has measured the new text.
        runOnUiThread {
            val line = SpannableString("$text\n")
            line.setSpan(ForegroundColorSpan(color), 0, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            binding.logView.append(line)
            binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * Groups thousands with commas whatever the phone's locale, e.g. 1234567 gives "1,234,567".
     */
    fun formatNumber(n: Int): String = String.format(Locale.US, "%,d", n)

    /**
     * A case-insensitive substring match, so "qcom-btd-01" and "My IS_SW" both count.
     */
    fun isWatch(name: String) = WATCH_NAMES.any { name.contains(it, ignoreCase = true) }

    /** How long the current link has been up; read before watchConnected is cleared. */
    val connectionDuration: String
        get() {
            // A link up for 3725 s reads "1h 2m" (3725/3600 = 1, 3725%3600/60 = 2), and one up for
            // 125 s reads "2m 5s".
            if (!watchConnected || lastConnectionTime == 0L) return "unknown"
            val seconds = (System.currentTimeMillis() - lastConnectionTime) / 1000
            return when {
                seconds < 60 -> "${seconds}s"
                seconds < 3600 -> "${seconds / 60}m ${seconds % 60}s"
                else -> "${seconds / 3600}h ${seconds % 3600 / 60}m"
            }
        }

    /**
     * Unknown codes keep their number, so 99 gives "UNKNOWN(99)".
     */
    private fun named(value: Int, names: Map<Int, String>) = names[value] ?: "UNKNOWN($value)"

    fun stateName(state: Int) = named(state, mapOf(
        BluetoothAdapter.STATE_OFF to "OFF", BluetoothAdapter.STATE_TURNING_ON to "TURNING_ON",
        BluetoothAdapter.STATE_ON to "ON", BluetoothAdapter.STATE_TURNING_OFF to "TURNING_OFF"))

    /**
     * Maps BluetoothAdapter's connection-state constants, the values carried by
     * ACTION_CONNECTION_STATE_CHANGED.
     */
    fun connectionStateName(state: Int) = named(state, mapOf(
        BluetoothAdapter.STATE_DISCONNECTED to "DISCONNECTED", BluetoothAdapter.STATE_CONNECTING to "CONNECTING",
        BluetoothAdapter.STATE_CONNECTED to "CONNECTED", BluetoothAdapter.STATE_DISCONNECTING to "DISCONNECTING"))

    fun deviceTypeName(type: Int) = named(type, mapOf(
        BluetoothDevice.DEVICE_TYPE_UNKNOWN to "UNKNOWN", BluetoothDevice.DEVICE_TYPE_CLASSIC to "CLASSIC",
        BluetoothDevice.DEVICE_TYPE_LE to "LE", BluetoothDevice.DEVICE_TYPE_DUAL to "DUAL"))

    fun bondStateName(state: Int) = named(state, mapOf(
        BluetoothDevice.BOND_NONE to "NONE", BluetoothDevice.BOND_BONDING to "BONDING",
        BluetoothDevice.BOND_BONDED to "BONDED"))

    /**
     * Runs the diagnose, fix and verify flow as one suspend call. UI helpers run on
     * Dispatchers.Main, and resetFixItButton runs in finally on every exit: the no-issue return,
     * the missing-PTT-AI return, a thrown exception and normal completion.
     */
    private suspend fun performAutoFix() {
        // Track what we tried and what worked
        val fixResults = mutableListOf<FixStepResult>()
        
        // log() posts to the UI thread, so logging straight from this IO coroutine is allowed.
        try {
            log("", GRAY)
            log("═══ DIAGNOSING ═══", CYAN)
            log("Checking system state...", GRAY)
            
            // delay suspends without holding the IO thread. The pauses give the user time to read
            // each phase.
            delay(500)
            
            // ROUND 1: Diagnose
            val diagnosis = withContext(Dispatchers.Main) {
                runDiagnosis()
            }
            
            // Show what we found
            log("", GRAY)
            if (diagnosis.btEnabled) log("✓ Bluetooth is ON", GREEN)
            if (diagnosis.btPermissionGranted) log("✓ BT permission granted", GREEN)
            if (diagnosis.watchPaired) log("✓ Watch \"${diagnosis.watchPairedName}\" is paired", GREEN)
            if (diagnosis.watchConnected) log("✓ Watch is connected", GREEN)
            if (diagnosis.relayRunning) log("✓ Relay is running", GREEN)
            if (diagnosis.pttAiInstalled) log("✓ PTT AI is installed", GREEN)
            
            // List issues
            if (diagnosis.issues.isEmpty()) {
                log("", GRAY)
                log("✓ No issues detected!", GREEN)
                log("System appears healthy.", GRAY)
                withContext(Dispatchers.Main) { finishFixing() }
                return
            }
            
            log("", GRAY)
            log("ISSUES FOUND:", YELLOW)
            diagnosis.issues.forEach { issue ->
                log("✖ ${issue.description}", RED)
                log("  └─ ${issue.detail}", GRAY)
            }
            
            // Check if we can proceed
            log("", GRAY)
            // A missing PTT_AI_PACKAGE stops the run before any step, because the launch and relay
            // steps need that app. finishFixingFallback is shown instead of the fixing label.
            val needsPttAi = diagnosis.issues.any { it.type == IssueType.PTT_AI_NOT_INSTALLED }
            if (needsPttAi) {
                log("Cannot proceed: PTT AI not installed", RED)
                log("Install PTT AI from your app store", GRAY)
                withContext(Dispatchers.Main) { finishFixingFallback() }
                return
            }
            
            // Determine steps
            val stepsToTry = mutableListOf<String>()
            if (diagnosis.issues.any { it.type == IssueType.RELAY_NOT_RUNNING }) {
                stepsToTry.add("Start relay")
            }
            if (diagnosis.issues.any { it.type == IssueType.BT_DISABLED }) {
                stepsToTry.add("Enable Bluetooth")
            }
            if (diagnosis.issues.any { it.type == IssueType.WATCH_NOT_CONNECTED }) {
                // Reset is only offered for a paired watch. RELAY_NOT_RUNNING and
                // WATCH_NOT_CONNECTED with a paired watch give "Start relay, Reset Bluetooth,
                // Connect watch", so totalSteps is 4.
                if (diagnosis.watchPaired) stepsToTry.add("Reset Bluetooth")
                stepsToTry.add("Connect watch")
            }
            
            log("Will attempt: ${stepsToTry.joinToString(", ")}", BLUE)
            delay(1000)
            
            withContext(Dispatchers.Main) { showFixingLabel() }
            
            
            // STEP 1: Launch PTT AI
            // The extra step is the PTT AI launch, which always runs.
            val totalSteps = stepsToTry.size + 1
            val launchPttResult = fixStep_LaunchPttAi(1, totalSteps)
            fixResults.add(launchPttResult)
            // Numbers the steps as they run and advances only when a step runs, so skipped steps
            // leave no gap in the numbering.
            var currentStep = 2
            
            // The relay step runs only after a successful launch. The 2 s waits give the app, and
            // then the service, time to start.
            if (launchPttResult.success) {
                log("Waiting 2s for app to initialize...", GRAY)
                delay(2000)
                
                // STEP 2: Start relay (if needed)
                if (!relayRunning && diagnosis.issues.any { it.type == IssueType.RELAY_NOT_RUNNING }) {
                    val startRelayResult = fixStep_StartRelayService(currentStep, totalSteps)
                    fixResults.add(startRelayResult)
                    currentStep++
                    
                    if (startRelayResult.success) {
                        log("Waiting 2s for service to initialize...", GRAY)
                        delay(2000)
                    }
                }
            }
            
            // STEP 3: Enable BT (if needed)
            if (diagnosis.issues.any { it.type == IssueType.BT_DISABLED }) {
                val enableBtResult = fixStep_EnableBluetooth(currentStep, totalSteps)
                fixResults.add(enableBtResult)
                currentStep++
                
                if (enableBtResult.success) {
                    log("Waiting 3s for Bluetooth to enable...", GRAY)
                    delay(3000)
                }
            }
            
            // STEP 4 & 5: Connect watch (if needed)
            if (!watchConnected && diagnosis.issues.any { it.type == IssueType.WATCH_NOT_CONNECTED }) {
                if (diagnosis.watchPaired) {
                    // Reset first
                    val resetBtResult = fixStep_ResetBluetooth(currentStep, totalSteps)
                    fixResults.add(resetBtResult)
                    currentStep++
                    
                    if (resetBtResult.success) {
                        log("Waiting 4s for Bluetooth to reset...", GRAY)
                        delay(4000)
                    }
                }
                
                // Try to connect (even if reset failed)
                if (!watchConnected) {
                    val connectResult = fixStep_ForceConnectWatch(currentStep, totalSteps, diagnosis.watchPairedName)
                    fixResults.add(connectResult)
                    
                    // The wait runs even when connecting failed, so verification can still see a
                    // late link.
                    log("Waiting 3s for connection...", GRAY)
                    delay(3000)
                }
            }
            
            // FINAL VERIFICATION
            log("", GRAY)
            log("═══ VERIFYING ═══", CYAN)
            
            delay(500)
            
            // The second diagnosis, run on Main. Its issues list decides between the complete
            // report and the incomplete one.
            val postDiagnosis = withContext(Dispatchers.Main) {
                runPostDiagnosis()
            }
            
            log("", GRAY)
            
            // Show results
            if (postDiagnosis.issues.isEmpty()) {
                log("═══ FIX COMPLETE ✓ ═══", GREEN)
                log("", GRAY)
                log("All systems operational:", GREEN)
                if (postDiagnosis.watchConnected) log("  ✓ Watch: CONNECTED", GREEN)
                if (postDiagnosis.relayRunning) log("  ✓ Relay: RUNNING", GREEN)
                if (postDiagnosis.btEnabled) log("  ✓ Bluetooth: ON", GREEN)
            } else {
                log("═══ FIX INCOMPLETE ═══", YELLOW)
                log("", GRAY)
                log("WHAT WE TRIED:", GRAY)
                // Numbering follows the order of fixResults, which is the order the steps ran in.
                fixResults.forEachIndexed { index, result ->
                    val icon = if (result.success) "✓" else "✖"
                    val color = if (result.success) GREEN else RED
                    log("${index + 1}. $icon ${result.step}", color)
                    if (!result.success && result.errorReason != null) {
                        log("   └─ ${result.errorReason}", GRAY)
                    }
                }
                
                log("", GRAY)
                log("REMAINING ISSUES:", YELLOW)
                postDiagnosis.issues.forEach { issue ->
                    log("• ${issue.description}", YELLOW)
                }
                
                log("", GRAY)
                
                // Failure analysis
                analyzeFailure(fixResults, postDiagnosis)
                
                log("", GRAY)
                
                // Next steps
                suggestNextSteps(fixResults, postDiagnosis)
            }
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("", GRAY)
            log("═══ FIX ERROR ═══", RED)
            log("Unexpected error: ${e.message}", RED)
            log("", GRAY)
            log("Please try:", GRAY)
            log("1. Restart this app", GRAY)
            log("2. Reboot your phone", GRAY)
        } finally {
            // NonCancellable lets the reset run even while the coroutine is being cancelled; a
            // plain withContext would throw at once.
            withContext(NonCancellable + Dispatchers.Main) { resetFixItButton(this@MainActivity) }
        }
    }

    /** Checks the phone's real state; one Issue per failed check. */
    @SuppressLint("MissingPermission")
    fun diagnoseIssues(): DiagnosticResult {
        // Each check adds at most one Issue, so the list holds at most five entries, in a fixed
        // order.
        val issues = mutableListOf<Issue>()
        val adapter = bluetoothAdapter
        // A null adapter counts as Bluetooth off.
        val btEnabled = adapter?.isEnabled == true
        if (!btEnabled) {
            issues.add(Issue(IssueType.BT_DISABLED, "Bluetooth is OFF", "The watch can't connect while Bluetooth is off"))
        }
        // Before API 31 there is no BLUETOOTH_CONNECT permission, so the check counts as granted.
        val btPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        // Without the connect permission the paired devices can't be read, so no watch is seen.
        val watch = if (btPermissionGranted) adapter?.bondedDevices?.firstOrNull { isWatch(it.name ?: "") } else null
        // Both cases use WATCH_NOT_PAIRED, and suggestNextSteps tells them apart by
        // btPermissionGranted.
        if (!btPermissionGranted) {
            issues.add(Issue(IssueType.WATCH_NOT_PAIRED, "Bluetooth permission not granted", "Paired devices can't be read without Nearby devices access"))
        } else if (watch == null) {
            issues.add(Issue(IssueType.WATCH_NOT_PAIRED, "Watch not paired", "No paired device is named like the watch"))
        }
        // Connection and relay state come from the cached fields, not from a fresh Bluetooth or
        // service query.
        if (!watchConnected) {
            issues.add(Issue(IssueType.WATCH_NOT_CONNECTED, "Watch not connected", "No Bluetooth link to the watch"))
        }
        if (!relayRunning) {
            issues.add(Issue(IssueType.RELAY_NOT_RUNNING, "Relay not running", "PTT AI's relay service is stopped"))
        }
        // getPackageInfo throws NameNotFoundException for an absent package. From Android 11, a
        // package this app is not allowed to see reads the same way.
        val pttAiInstalled = try {
            packageManager.getPackageInfo(PTT_AI_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) { false }
        if (!pttAiInstalled) {
            issues.add(Issue(IssueType.PTT_AI_NOT_INSTALLED, "PTT AI not installed", "$PTT_AI_PACKAGE is not on this phone"))
        }
        // watchPairedName is null when no watch was found, and fixStep_ForceConnectWatch then
        // fails with "No paired watch to connect".
        return DiagnosticResult(btEnabled, btPermissionGranted, watch != null, watch?.name, watchConnected,
            relayRunning, pttAiInstalled, issues)
    }

    /** Logs the step and tries it; an exception's message is the failure's reason. */
    private suspend fun fixStep(step: Int, total: Int, name: String, attempted: String, action: suspend () -> String): FixStepResult {
        // Prints headers in the form "[2/4] Start relay", with step and total taken from
        // performAutoFix's counter.
        log("[$step/$total] $name", BLUE)
        log("  $attempted", GRAY)
        return try {
            // The text that action returns becomes the success detail. Any exception, including
            // those from error(), becomes a failed result instead of ending the flow.
            val detail = action()
            log("  ✓ $detail", GREEN)
            FixStepResult(name, attempted, true, detail)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to its class name, e.g.
            // "SecurityException".
            val reason = e.message ?: e.javaClass.simpleName
            log("  ✖ $reason", RED)
            // A failed result carries "Failed" as its detail and keeps the reason for
            // analyzeFailure and the WHAT WE TRIED list.
            FixStepResult(name, attempted, false, "Failed", reason)
        }
    }

    private suspend fun fixStep_LaunchPttAi(step: Int, total: Int) =
        fixStep(step, total, "Launch PTT AI", "Opening PTT AI") {
            // getLaunchIntentForPackage returns null when the package has no launcher activity or
            // is not visible, and error() turns that into the step's reason.
            val launch = packageManager.getLaunchIntentForPackage(PTT_AI_PACKAGE) ?: error("PTT AI has no launch screen")
            // NEW_TASK starts the other app in its own task.
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "PTT AI opened"
        }

    private suspend fun fixStep_StartRelayService(step: Int, total: Int) =
        fixStep(step, total, "Start relay", "Starting $RELAY_SERVICE") {
            // startForegroundService returns null when no such service exists. A thrown
            // SecurityException, for instance for a service that is not exported, becomes the
            // step's reason through fixStep.
            startForegroundService(Intent().setClassName(PTT_AI_PACKAGE, RELAY_SERVICE)) ?: error("PTT AI has no relay service")
            "Relay service started"
        }

    @Suppress("DEPRECATION")
    private suspend fun fixStep_EnableBluetooth(step: Int, total: Int) =
        fixStep(step, total, "Enable Bluetooth", "Switching Bluetooth on") {
            val adapter = bluetoothAdapter ?: error("No Bluetooth adapter")
            // A true result only means switching on has begun, which is why performAutoFix waits
            // afterwards.
            if (!adapter.enable()) error("Android refused to switch Bluetooth on")
            "Bluetooth switching on"
        }

    @Suppress("DEPRECATION")
    private suspend fun fixStep_ResetBluetooth(step: Int, total: Int) =
        fixStep(step, total, "Reset Bluetooth", "Switching Bluetooth off and on again") {
            val adapter = bluetoothAdapter ?: error("No Bluetooth adapter")
            // The 2 s pause lets the off request settle before on is requested.
            if (!adapter.disable()) error("Android refused to switch Bluetooth off")
            delay(2000)
            if (!adapter.enable()) error("Android refused to switch Bluetooth back on")
            "Bluetooth restarted"
        }

    @SuppressLint("MissingPermission")
    private suspend fun fixStep_ForceConnectWatch(step: Int, total: Int, watchName: String?) =
        fixStep(step, total, "Connect watch", "Connecting ${watchName ?: "the watch"}'s profiles") {
            val adapter = bluetoothAdapter ?: error("No Bluetooth adapter")
            // Matches the exact name the diagnosis found, not isWatch, so the device diagnosed is
            // the one connected. A null name matches nothing.
            val device = adapter.bondedDevices.firstOrNull { watchName != null && it.name == watchName }
                ?: error("No paired watch to connect")
            // Requests HEADSET, then A2DP. A false from getProfileProxy fails the step and skips
            // the other profile. A true only means the proxy will reach WatchProfileListener
            // later, so the link is not confirmed here.
            for ((profile, name) in listOf(BluetoothProfile.HEADSET to "HEADSET", BluetoothProfile.A2DP to "A2DP")) {
                if (!adapter.getProfileProxy(this, WatchProfileListener(device, name, this), profile)) {
                    error("$name profile not available")
                }
            }
            "Profiles requested for ${device.name}"
        }

    /** Why the failed steps failed and why each remaining issue is still there. */
    private fun analyzeFailure(results: List<FixStepResult>, postDiagnosis: DiagnosticResult) {
        log("WHY:", YELLOW)
        // Only failed steps are listed; successful ones already appear under WHAT WE TRIED.
        results.filter { !it.success }.forEach { log("• ${it.step} failed: ${it.errorReason}", GRAY) }
        postDiagnosis.issues.forEach { log("• ${it.description}: ${it.detail}", GRAY) }
    }

    /** What the user does next for each remaining issue. */
    private fun suggestNextSteps(results: List<FixStepResult>, postDiagnosis: DiagnosticResult) {
        log("NEXT STEPS:", CYAN)
        postDiagnosis.issues.forEachIndexed { index, issue ->
            val next = when (issue.type) {
                IssueType.BT_DISABLED -> "Turn Bluetooth on in the phone's settings"
                IssueType.WATCH_NOT_PAIRED -> if (postDiagnosis.btPermissionGranted) "Tap PAIR HELP and pair the watch"
                    else "Allow Nearby devices for this app in Settings"
                IssueType.WATCH_NOT_CONNECTED -> "Wake the watch and keep it near the phone"
                IssueType.RELAY_NOT_RUNNING -> "Open PTT AI and start its relay"
                IssueType.PTT_AI_NOT_INSTALLED -> "Install PTT AI from your app store"
            }
            log("${index + 1}. $next", GRAY)
        }
        // Extra advice, shown only when every attempted step failed.
        if (results.none { it.success }) log("No step worked: restart the phone and the watch", GRAY)
        log("Then tap FIX IT again", GRAY)
    }

    /** Reads the relay's tags from logcat until the activity is destroyed. */
    internal fun monitorLogcat() {
        logMonitoringIntro(this)
        logLogcatStart(this)
        // The filter specs keep the three tags at every level and silence all others with *:S. -v
        // brief gives one "P/Tag(pid): message" line per entry.
        val process = try {
            Runtime.getRuntime().exec(arrayOf("logcat", "-v", "brief", "SensorRelay:V", "ZerobusUploader:V", "WatchData:V", "*:S"))
        } catch (e: IOException) {
            logLogcatNotAccessible(this)
            return
        }
        // Stored before reading starts, so onDestroy can kill the process while forEachLine is
        // blocked.
        logcatProcess = process
        try {
            logMonitoringActive(this)
            // Blocks this IO thread until the stream closes, either because logcat exits or
            // because the process is destroyed. Each line goes through parseLogLine in order.
            process.inputStream.bufferedReader().forEachLine { parseLogLine(it) }
            // A non-zero exit code is reported the same way as a failed start.
            if (process.waitFor() != 0) logLogcatNotAccessible(this)
        } catch (e: Exception) {
            logLogcatError(this, e)
        }
    }

    /** Turns one logcat line into state and a log line, by the patterns of logMonitoringIntro. */
    internal fun parseLogLine(line: String) {
        // The link check, the readings and the upload check are independent, so one line can
        // update several. "heart_rate=72 spo2=98" stores 72 and 98, adds 1 to each count and 1 to
        // dataPacketCount.
        when {
            "Watch connected:" in line -> {
                watchConnected = true
                // Everything after the marker is trimmed and kept, so "Watch connected: IS_SW 2"
                // gives "IS_SW 2".
                watchName = line.substringAfter("Watch connected:").trim()
                log("⌚ Watch connected: $watchName", GREEN)
            }
            "Watch disconnected" in line -> {
                watchConnected = false
                log("✖ Watch disconnected", RED)
            }
        }
        // With "" as the missing-delimiter value, an absent key gives an empty string. Only the
        // digit run right after "=" is kept, so "heart_rate=--" yields null and is ignored.
        val hr = line.substringAfter("heart_rate=", "").takeWhile { it.isDigit() }.toIntOrNull()
        val spo2Value = line.substringAfter("spo2=", "").takeWhile { it.isDigit() }.toIntOrNull()
        if (hr != null) {
            lastHeartRate = hr
            hrCount++
            log("♥ HR $hr", GREEN)
        }
        if (spo2Value != null) {
            lastSpo2 = spo2Value
            spo2Count++
            log("● SpO2 $spo2Value%", BLUE)
        }
        if (hr != null || spo2Value != null) {
            dataPacketCount++
            lastWatchDataTime = System.currentTimeMillis()
        }
        // The when takes the first match only. An upload count wins over 401 or failure text on
        // the same line, and "Got 401" is checked before the general "Upload failed".
        val uploaded = UPLOADED.find(line)?.groupValues?.get(1)?.toIntOrNull()
        when {
            uploaded != null -> {
                uploadedTotal += uploaded
                zerobusSuccessCount++
                log("☁ Uploaded $uploaded records", GREEN)
            }
            "Got 401" in line -> {
                zerobusErrorCount++
                log("⚠ Upload refused: auth token expired (401)", YELLOW)
            }
            "Upload failed" in line -> {
                zerobusErrorCount++
                log("✖ Upload failed", RED)
            }
        }
    }

    /** Keeps relayRunning current from the phone's running services, every 3 seconds. */
    internal suspend fun pollRelayState() {
        // Compared by ComponentName equality, so both the package and the full class name must
        // match.
        val relay = ComponentName(PTT_AI_PACKAGE, RELAY_SERVICE)
        while (true) {
            // Int.MAX_VALUE asks for the whole list the system will return.
            @Suppress("DEPRECATION")
            val running = (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
                .any { it.service == relay }
            // Logs only on the stopped-to-running edge, so a steady relay does not repeat the
            // message, and a stop only updates the field.
            if (running && !relayRunning) logRelayActive()
            relayRunning = running
            // Loops until its coroutine is cancelled, with delay as the cancellation point.
            delay(3000)
        }
    }
}
