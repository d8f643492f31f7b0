/*
 * Suspends inside monitorLogcat until that call returns.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.startLogcatMonitor() {
    monitorLogcat()
}
