/*
 * Checks that the relay card follows whether PTT AI's relay service is among the running services.
 * The "Relay active" line must be logged once per start, not on every check.
 */
package ai.zalvitor.edgeconnect

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayStateTest {
    @Test
    fun relayCardFollowsTheRunningServicesAndLogsEachStartOnce() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val phone = Phone(a)
        val activeLines = { logOf(a).split("\n").count { it == "✓ Relay active (watch connected)" } }

        phone.run("relay on")
        // pump(3.5) is 35 steps of 100 ms.
        pump(3.5)
        assertEquals("RUNNING / PTT AI active", "${a.relayStatus.text} / ${a.relayDetail.text}")
        // Six more seconds with the relay still on must not log a second line.
        pump(6)
        assertEquals(1, activeLines())

        phone.run("relay off")
        pump(3.5)
        assertEquals("STOPPED / Open PTT AI", "${a.relayStatus.text} / ${a.relayDetail.text}")
        // Starting again after a stop logs the line anew, which makes two.
        phone.run("relay on")
        pump(3.5)
        assertEquals(2, activeLines())
    }
}
