/*
 * Adds one gray log line when the logcat process is starting.
 */
package ai.zalvitor.edgeconnect

fun logLogcatStart(mainActivity: MainActivity) {
    mainActivity.log("Starting logcat process...", mainActivity.GRAY)
}
