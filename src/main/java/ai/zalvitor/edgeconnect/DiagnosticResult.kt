/*
 * Holds one diagnostic snapshot: a flag for each checked condition, the paired watch's name, and
 * the issues found.
 */
package ai.zalvitor.edgeconnect

data class DiagnosticResult(
    val btEnabled: Boolean,
    val btPermissionGranted: Boolean,
    val watchPaired: Boolean,
    val watchPairedName: String?,
    val watchConnected: Boolean,
    val relayRunning: Boolean,
    val pttAiInstalled: Boolean,
    val issues: List<Issue>
)
