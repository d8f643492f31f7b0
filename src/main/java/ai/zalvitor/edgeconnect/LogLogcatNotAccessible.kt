/*
 * Adds one red log line saying logcat could not be read.
 */
package ai.zalvitor.edgeconnect

fun logLogcatNotAccessible(mainActivity: MainActivity) {
    mainActivity.log("✖ Logcat not accessible", mainActivity.RED)
}
