/*
 * Renders the watch, relay, data-freshness, upload and health fields held on MainActivity into its
 * status views and colors, then styles the FIX IT button. It reads shared activity state and
 * writes one field: lastConnectionTime is stamped on the first refresh that sees the watch
 * connected. Each block compares against a single `now`, so uptime and data age in one refresh
 * share the same clock reading.
 */
package ai.zalvitor.edgeconnect

import android.graphics.Color
import android.widget.LinearLayout
import java.util.Date

/**
 * Refresh status views and the FIX IT button state.
 */
internal fun MainActivity.updateUiViews() {
    val now = System.currentTimeMillis()

    // Watch status
    if (watchConnected) {
        // Drops hyphens, then keeps at most eight characters, e.g. "AB-CD-EF-12-34" becomes
        // "ABCDEF12".
        val displayName = watchName.replace("-", "").take(8)
        watchStatus.text = displayName
        watchStatus.setTextColor(GREEN)
        // Zero means no start is recorded, so the first connected refresh starts uptime at 0 s.
        if (lastConnectionTime == 0L) lastConnectionTime = now
        val uptime = ((now - lastConnectionTime) / 1000)
        // Seconds are shown in the largest fitting unit, e.g. 125 gives "2m" and 3725 gives
        // "1h2m".
        val uptimeStr = when {
            uptime < 60L -> "${uptime}s"
            uptime < 3600L -> "${uptime / 60}m"
            else -> "${uptime / 3600}h${(uptime % 3600) / 60}m"
        }
        watchDetail.text = if (disconnectionCount > 0) {
            "$uptimeStr ↓$disconnectionCount"
        } else {
            uptimeStr
        }
    } else {
        // A nonzero disconnection count separates a lost link (red "DROPPED") from never having
        // connected (yellow "---").
        watchStatus.text = if (disconnectionCount > 0) "DROPPED" else "---"
        watchStatus.setTextColor(if (disconnectionCount > 0) RED else YELLOW)
        watchDetail.text = if (disconnectionCount > 0) "↓$disconnectionCount" else "Scanning..."
    }

    // Relay status
    if (relayRunning) {
        relayStatus.text = "RUNNING"
        relayStatus.setTextColor(GREEN)
        relayDetail.text = "PTT AI active"
    } else {
        relayStatus.text = "STOPPED"
        relayStatus.setTextColor(RED)
        relayDetail.text = "Open PTT AI"
    }

    // Data status
    val dataAge = if (lastWatchDataTime > 0) (now - lastWatchDataTime) / 1000 else -1L
    if (!watchConnected) {
        dataStatus.text = "NO WATCH"
        dataStatus.setTextColor(GRAY)
        dataDetail.text = "Connect watch"
    } else if (dataAge < 0) {
        dataStatus.text = "WAITING"
        dataStatus.setTextColor(YELLOW)
        dataDetail.text = "For data..."
    } else if (dataAge < 15) {
        dataStatus.text = "LIVE"
        dataStatus.setTextColor(GREEN)
        dataDetail.text = "${dataAge}s ago"
    } else if (dataAge < 60) {
        dataStatus.text = "${dataAge}s OLD"
        dataStatus.setTextColor(YELLOW)
        dataDetail.text = "No recent data"
    } else {
        dataStatus.text = "STOPPED"
        dataStatus.setTextColor(RED)
        dataDetail.text = "${dataAge}s ago!"
    }

    // Uploaded count
    uploadCount.text = formatNumber(uploadedTotal)
    // The detail stays blank until at least one upload is counted.
    uploadDetail.text = if (uploadedTotal > 0) {
        if (zerobusErrorCount > 0) "⚠${zerobusErrorCount} errs" else "✓OK"
    } else ""

    // Health values
    heartRate.text = if (lastHeartRate > 0) "$lastHeartRate" else "--"
    spo2.text = if (lastSpo2 > 0) "$lastSpo2" else "--"
    logStats.text = "HR:$hrCount SpO2:$spo2Count Pkts:$dataPacketCount ZB:$zerobusSuccessCount"
    bottomStatus.text = "${timeFormat.format(Date())} | C:$connectionCount D:$disconnectionCount"

    // Update FIX IT button state
    val hasFixableIssue = !watchConnected || !relayRunning
    // The button is restyled only while no fix runs, so its in-progress appearance is left alone.
    if (!isFixing) {
        if (!hasFixableIssue) {
            // Everything OK — show compact passive state
            fixItButton.text = "✓ OK"
            fixItButton.setTextColor(GRAY)
            fixItButton.alpha = 0.5f
            
            // The cast throws unless the button's layout params are LinearLayout.LayoutParams;
            // reassigning them applies the changed height.
            val params = fixItButton.layoutParams as LinearLayout.LayoutParams
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT
            fixItButton.layoutParams = params
            fixItButton.setPadding(8, 4, 8, 4)
            fixItButton.textSize = 10f
        } else {
            // Issue detected — show active button
            fixItButton.text = "🔧 FIX IT"
            fixItButton.setTextColor(Color.WHITE)
            fixItButton.alpha = 1.0f
            
            val params = fixItButton.layoutParams as LinearLayout.LayoutParams
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT
            fixItButton.layoutParams = params
            fixItButton.setPadding(16, 12, 16, 12)
            fixItButton.textSize = 12f
        }
    }
}
