/*
 * Checks FIX IT and the diagnosis behind it. A tap runs five numbered repair steps, verifies the
 * result and writes a report that lists what was tried, what remains, why, and what to do next.
 * diagnoseIssues is expected to turn each failing check into exactly one issue. Phone sets up the
 * permissions, package, bond and relay state before each tap.
 */
package ai.zalvitor.edgeconnect

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FixItTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val phone = Phone(a)

    /**
     * The button must be disabled at once after the tap. The helper then expects the label and
     * enabled state back once fixing ends.
     */
    private fun tapFixAndWait() {
        phone.run("tap fix")
        assertTrue(!a.fixItButton.isEnabled)
        // The wait is bounded at 30 one-second pumps. Once isFixing clears, the remaining
        // iterations do nothing.
        repeat(30) { if (a.isFixing) pump(1) }
        assertEquals("🔧 FIX IT", a.fixItButton.text.toString())
        assertTrue(a.fixItButton.isEnabled)
    }

    @Test
    fun fixItRepairsWhatItCanAndReportsTheRest() {
        // Bluetooth starts off and no relay runs. Step 3 therefore turns the adapter on, and the
        // watch and relay are still reported as remaining issues.
        listOf("grant", "install", "bond QCOM-BTD 00:11:22:33:44:55").forEach(phone::run)
        tapFixAndWait()
        val log = logOf(a)
        val steps = listOf("[1/5] Launch PTT AI", "[2/5] Start relay", "[3/5] Enable Bluetooth", "[4/5] Reset Bluetooth",
            "[5/5] Connect watch", "═══ VERIFYING ═══", "═══ FIX INCOMPLETE ═══", "WHAT WE TRIED:", "REMAINING ISSUES:",
            "WHY:", "NEXT STEPS:")
        // The check sorts the positions where each heading appears and maps them back to list
        // indexes, so it equals 0..10 only when the headings appear in the listed order. If "WHY:"
        // were missing, its -1 would sort first and map to index 9, and the check would fail.
        assertEquals(steps.indices.toList(), steps.map { log.indexOf(it) }.sorted().map { i -> steps.indexOfFirst { log.indexOf(it) == i } })
        assertTrue(phone.adapter.isEnabled)
        assertTrue(log.contains("• Watch not connected\n• Relay not running\n"))
    }

    @Test
    fun aFailingStepsReasonReachesTheReport() {
        // Everything is healthy except the watch, which has no bond. pump(3) lets the running
        // relay be seen before the tap.
        listOf("adapter on", "grant", "install", "relay on").forEach(phone::run)
        pump(3)
        tapFixAndWait()
        val log = logOf(a)
        assertTrue(log.contains("2. ✖ Connect watch\n   └─ No paired watch to connect"))
        assertTrue(log.contains("• Connect watch failed: No paired watch to connect"))
        assertTrue(log.contains("1. Tap PAIR HELP and pair the watch"))
    }

    @Test
    fun eachFailedCheckGivesItsIssue() {
        // The application is the context whose permissions and package manager the shadows below
        // change.
        val app = RuntimeEnvironment.getApplication()
        listOf("adapter on", "grant", "install", "bond QCOM-BTD 00:11:22:33:44:55").forEach(phone::run)
        a.watchConnected = true
        a.relayRunning = true
        // With every condition met, the baseline has no issues and still reports the paired
        // watch's name.
        val healthy = a.diagnoseIssues()
        assertEquals(emptyList<Issue>(), healthy.issues)
        assertEquals("QCOM-BTD", healthy.watchPairedName)

        // Each triple holds the expected issue, a change that breaks one check and a change that
        // restores it. A denied connect permission and an empty bonded set both lead to
        // WATCH_NOT_PAIRED. The last triple has an empty restore because nothing follows it.
        val checks = listOf(
            Triple(IssueType.BT_DISABLED, { phone.run("adapter off") }, { phone.run("adapter on") }),
            Triple(IssueType.WATCH_NOT_PAIRED, { shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT) }, { phone.run("grant") }),
            Triple(IssueType.WATCH_NOT_PAIRED, { shadowOf(phone.adapter).setBondedDevices(emptySet()) }, { phone.run("bond QCOM-BTD 00:11:22:33:44:55") }),
            Triple(IssueType.WATCH_NOT_CONNECTED, { a.watchConnected = false }, { a.watchConnected = true }),
            Triple(IssueType.RELAY_NOT_RUNNING, { a.relayRunning = false }, { a.relayRunning = true }),
            Triple(IssueType.PTT_AI_NOT_INSTALLED, { shadowOf(app.packageManager).deletePackage(MainActivity.PTT_AI_PACKAGE) }, {}))
        // Each restore runs before the next break, so every diagnosis sees exactly one failure.
        for ((type, fail, mend) in checks) {
            fail()
            assertEquals(listOf(type), a.diagnoseIssues().issues.map { it.type })
            mend()
        }
    }
}
