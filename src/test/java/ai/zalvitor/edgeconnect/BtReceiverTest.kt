/*
 * Drives the activity with Bluetooth broadcasts that the Phone helper sends through the
 * application context, then reads the on-screen log, the watch card and the session counters. The
 * second test calls the name-matching, state-naming and duration helpers directly. Each step pumps
 * before it reads, so the main looper and the background threads have caught up with the
 * broadcasts.
 */
package ai.zalvitor.edgeconnect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BtReceiverTest {
    /**
     * setup() takes the activity through create, start and resume, so everything it sets up on the
     * way is in place before the first broadcast.
     */
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val phone = Phone(a)

    @Test
    fun broadcastsReachTheLogAndTheWatchCounters() {
        // Only QCOM-BTD is taken as a watch. Pixel-Buds is logged as "(not a watch device)" and
        // leaves connectionCount at 1.
        phone.run("connect QCOM-BTD 00:11:22:33:44:55")
        phone.run("connect Pixel-Buds AA:BB:CC:DD:EE:FF")
        pump(2)
        var log = logOf(a)
        assertTrue(log.contains("Device: QCOM-BTD\n  Address: 00:11:22:33:44:55\n  Type: UNKNOWN"))
        assertTrue(log.contains("✓ Identified as WATCH\n  Connection #1 in session"))
        assertTrue(log.contains("Device: Pixel-Buds") && log.contains("(not a watch device)"))
        assertEquals(1, a.connectionCount)
        assertEquals("QCOMBTD", a.watchStatus.text.toString())

        // The regex accepts a link time of 2 to 9 s. About 2 s of pumping passed since the
        // connect, so the lower bound is met.
        phone.run("disconnect QCOM-BTD 00:11:22:33:44:55")
        pump(1)
        log = logOf(a)
        assertTrue(log.contains(Regex("✖ WATCH LINK LOST\n  Was connected: [2-9]s\n  Disconnection #1 in session\n  Ratio: 1 connects / 1 drops")))
        assertEquals("DROPPED", a.watchStatus.text.toString())
        assertEquals("↓1", a.watchDetail.text.toString())

        // Phone derives the previous state from isEnabled. Turning the adapter on first makes the
        // next broadcast carry ON → OFF, and setting watchConnected gives that broadcast a
        // connection to clear.
        phone.run("adapter on")
        a.watchConnected = true
        phone.run("adapter off")
        // A bond broadcast always reports NONE → BONDED.
        phone.run("bond IS_SW1.1 00:11:22:33:44:66")
        pump(1)
        log = logOf(a)
        assertTrue(log.contains("  ON → OFF\n  ⚠ Bluetooth disabled"))
        assertFalse(a.watchConnected)
        assertTrue(log.contains("Device: IS_SW1.1\n  NONE → BONDED"))
    }

    @Test
    fun watchNamesStateNamesAndDurations() {
        assertTrue(a.isWatch("QCOM-BTD") && a.isWatch("IS_SW1.1") && a.isWatch("is_sw1.2"))
        assertFalse(a.isWatch("Pixel Buds") || a.isWatch("00:11:22:33:44:55") || a.isWatch(""))

        assertEquals("UNKNOWN(-1)", a.stateName(-1))
        assertEquals("UNKNOWN(-1)", a.bondStateName(-1))
        assertEquals("UNKNOWN(-1)", a.connectionStateName(-1))
        assertEquals("UNKNOWN(7)", a.deviceTypeName(7))

        // Before any connection the duration reads "unknown".
        assertEquals("unknown", a.connectionDuration)
        a.watchConnected = true
        // 125_000 ms is 125 s, which is 2 m 5 s.
        a.lastConnectionTime = System.currentTimeMillis() - 125_000
        assertEquals("2m 5s", a.connectionDuration)
        // 3_725_000 ms is 3725 s, or 1 h 2 m 5 s. Once hours appear, the seconds are dropped and
        // the result is "1h 2m".
        a.lastConnectionTime = System.currentTimeMillis() - 3_725_000
        assertEquals("1h 2m", a.connectionDuration)
    }
}
