package ai.zalvitor.edgeconnect

/**
 * Runs the relay state polling for the monitoring job.
 */
internal suspend fun MainActivity.monitorRelayState() {
    // Suspends for as long as pollRelayState does, so the calling job stays busy until it returns.
    pollRelayState()
}
