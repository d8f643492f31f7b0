package ai.zalvitor.edgeconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity {

    /**
     * Runs the diagnose, fix and verify flow as one suspend call. UI helpers run on
     * Dispatchers.Main, and finishUi runs in finally on every exit: the no-issue return, the
     * missing-PTT-AI return, a thrown exception and normal completion.
     */
    private suspend fun performAutoFix() {
        // Track what we tried and what worked
        val fixResults = mutableListOf<FixStepResult>()
        
        try {
            log("", GRAY)
            log("═══ DIAGNOSING ═══", CYAN)
            log("Checking system state...", GRAY)
            
            delay(500)
            
            // ROUND 1: Diagnose
            val diagnosis = withContext(Dispatchers.Main) {
                diagnosisStep(this@MainActivity)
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
                withContext(Dispatchers.Main) { noIssuesUi(this@MainActivity) }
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
            val needsPttAi = diagnosis.issues.any { it.type == IssueType.PTT_AI_NOT_INSTALLED }
            if (needsPttAi) {
                log("Cannot proceed: PTT AI not installed", RED)
                log("Install PTT AI from your app store", GRAY)
                withContext(Dispatchers.Main) { ptAiMissingUi(this@MainActivity) }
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
                stepsToTry.add("Connect watch")
            }
            
            log("Will attempt: ${stepsToTry.joinToString(", ")}", BLUE)
            delay(1000)
            
            withContext(Dispatchers.Main) { attemptUi(this@MainActivity) }
            
            
            // STEP 1: Launch PTT AI
            val step1Num = 1
            // The extra step is the PTT AI launch, which always runs. The reset step is not
            // counted, so with one issue, WATCH_NOT_CONNECTED, and a paired watch, totalSteps is 2
            // but the connect step is numbered 3.
            val totalSteps = stepsToTry.size + 1
            val launchPttResult = fixStep_LaunchPttAi(step1Num, totalSteps)
            fixResults.add(launchPttResult)
            var currentStep = step1Num + 1
            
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
                // The reset runs only for a paired watch. An unpaired watch goes straight to the
                // connect attempt.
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
                    
                    // This wait runs whether or not the connect call reported success, so
                    // verification never starts before the connection has had time to settle.
                    log("Waiting 3s for connection...", GRAY)
                    delay(3000)
                }
            }
            
            // FINAL VERIFICATION
            log("", GRAY)
            log("═══ VERIFYING ═══", CYAN)
            
            delay(500)
            
            // Verification runs a fresh diagnosis rather than trusting the step results. The
            // outcome shown depends only on postDiagnosis.issues, so every step can fail and the
            // run still reports complete.
            val postDiagnosis = withContext(Dispatchers.Main) {
                postDiagnosisStep(this@MainActivity)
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
                // Entries are renumbered from 1 in the order they were added. A step skipped by a
                // condition leaves no gap, so these numbers can differ from the step numbers
                // logged during the run.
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
            
        } catch (e: Exception) {
            log("", GRAY)
            log("═══ FIX ERROR ═══", RED)
            log("Unexpected error: ${e.message}", RED)
            log("", GRAY)
            log("Please try:", GRAY)
            log("1. Restart this app", GRAY)
            log("2. Reboot your phone", GRAY)
        } finally {
            withContext(Dispatchers.Main)  { finishUi(this@MainActivity) }
        }
    }

}
