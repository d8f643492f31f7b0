/*
 * Writes one green log line saying the relay is active and the watch is connected.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.logRelayActive() {
    log("✓ Relay active (watch connected)", GREEN)
}
