/*
 * Writes a blank separator line, then the logcat error message and its exception class name.
 */
package ai.zalvitor.edgeconnect

fun logLogcatError(mainActivity: MainActivity, e: Exception) {
    mainActivity.log("", mainActivity.GRAY)
    mainActivity.log("✖ Logcat error: ${e.message}", mainActivity.RED)
    mainActivity.log("  ${e.javaClass.simpleName}", mainActivity.GRAY)
}
