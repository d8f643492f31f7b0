/*
 * Adds one green log line confirming that monitoring is active.
 */
package ai.zalvitor.edgeconnect

fun logMonitoringActive(mainActivity: MainActivity) {
    mainActivity.log("✓ Monitoring active", mainActivity.GREEN)
}
