/*
 * Checks the card text right after launch, then sets the watch fields directly and expects a
 * single one-second pump to refresh the watch and data cards.
 */
package ai.zalvitor.edgeconnect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun launchShowsTheInitialStateAndEachRefreshShowsTheLink() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pump(1)
        assertEquals("---", a.watchStatus.text.toString())
        assertEquals("Scanning...", a.watchDetail.text.toString())
        assertEquals("STOPPED", a.relayStatus.text.toString())
        assertEquals("NO WATCH", a.dataStatus.text.toString())
        assertEquals("--", a.heartRate.text.toString())
        assertEquals("--", a.spo2.text.toString())
        // The bottom line is a clock time followed by the C and D counters, both at zero.
        assertTrue(a.bottomStatus.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d \\| C:0 D:0")))

        // The long name is expected to show on the card as "IS_SW1.1".
        a.watchName = "IS_SW-1.1-WATCH"
        a.watchConnected = true
        pump(1)
        assertEquals("IS_SW1.1", a.watchStatus.text.toString())
        assertEquals("WAITING", a.dataStatus.text.toString())
    }
}
