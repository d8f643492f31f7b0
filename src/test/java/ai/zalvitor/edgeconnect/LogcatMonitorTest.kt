/*
 * Writes log lines to the file the activity's log monitor reads, then checks the data and upload
 * cards, the statistics line and the log text. It also covers the case where no log exists.
 * parseLogLine is then called directly with each line pattern, including lines that match nothing.
 */
package ai.zalvitor.edgeconnect

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogcatMonitorTest {
    // The file that stubs/logcat reads, as the build sets it for the tests
    private val logFile = File(System.getenv("LOGCAT_FILE"))

    /**
     * The file is removed after each test, so the test that runs without a log finds none.
     */
    @After
    fun removeLog() {
        logFile.delete()
    }

    @Test
    fun relayLinesDriveTheCards() {
        // The D/Other line carries heart_rate and Uploaded text but is expected to count for
        // nothing. The expected totals are: HR 71 then 74 shows 74, uploads 25 + 12 = 37, two
        // errors (the W and the E lines), and HR:2 SpO2:1 Pkts:2 ZB:2.
        logFile.writeText("""
            I/SensorRelay( 21): Watch connected: QCOM-BTD
            D/WatchData( 21): packet heart_rate=71 spo2=97
            D/WatchData( 21): packet heart_rate=74
            I/ZerobusUploader( 21): Uploaded 25 records
            D/Other( 9): heart_rate=150 Uploaded 999 records
            W/ZerobusUploader( 21): Upload failed: timeout
            E/ZerobusUploader( 21): Got 401
            """.trimIndent() + "\n")
        // The controller is kept so the activity can be destroyed once the checks are done.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        pump(2)
        // A line appended after the first pump must still be picked up, which brings the upload
        // total from 25 to 37.
        logFile.appendText("I/ZerobusUploader( 21): Uploaded 12 records\n")
        pump(2)
        assertEquals("74", a.heartRate.text.toString())
        assertEquals("97", a.spo2.text.toString())
        assertEquals("LIVE", a.dataStatus.text.toString())
        assertEquals("37", a.uploadCount.text.toString())
        assertEquals("⚠2 errs", a.uploadDetail.text.toString())
        assertEquals("HR:2 SpO2:1 Pkts:2 ZB:2", a.logStats.text.toString())
        assertTrue(logOf(a).contains("Starting logcat process...\n✓ Monitoring active\n⌚ Watch connected: QCOM-BTD"))
        controller.destroy()
    }

    @Test
    fun withoutALogTheAppSaysSoAndGoesOn() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pump(1)
        assertTrue(logOf(a).contains("Starting logcat process...\n✓ Monitoring active\n✖ Logcat not accessible"))
        // A connected watch with no data lines is expected to show WAITING.
        a.watchConnected = true
        pump(1)
        assertEquals("WAITING", a.dataStatus.text.toString())
    }

    @Test
    fun eachPatternAndWhatMatchesNone() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.parseLogLine("I/SensorRelay( 1): Watch connected: IS_SW1.1")
        assertTrue(a.watchConnected)
        assertEquals("IS_SW1.1", a.watchName)
        a.parseLogLine("I/SensorRelay( 1): Watch disconnected")
        assertTrue(!a.watchConnected)

        // A non-numeric heart_rate and an empty spo2 count for nothing, and lastWatchDataTime
        // stays at 0.
        a.parseLogLine("D/WatchData( 1): heart_rate=abc spo2=")
        a.parseLogLine("I/SensorRelay( 1): nothing to see")
        assertEquals(listOf(0, 0, 0), listOf(a.hrCount, a.spo2Count, a.dataPacketCount))
        assertEquals(0L, a.lastWatchDataTime)

        // A line with only spo2 still counts as a packet, while hrCount stays at 0.
        a.parseLogLine("D/WatchData( 1): spo2=95")
        assertEquals(listOf(95, 1, 0, 1), listOf(a.lastSpo2, a.spo2Count, a.hrCount, a.dataPacketCount))

        // This line holds both "Upload failed" and "401" but adds just one error.
        a.parseLogLine("E/ZerobusUploader( 1): Upload failed: Got 401")
        a.parseLogLine("I/ZerobusUploader( 1): Uploaded 3 records")
        assertEquals(listOf(3, 1, 1), listOf(a.uploadedTotal, a.zerobusSuccessCount, a.zerobusErrorCount))
    }
}
