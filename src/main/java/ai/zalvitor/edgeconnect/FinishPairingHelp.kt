/*
 * Ends pairing help by restoring the pair-help button label, re-enabling the button and clearing
 * isPairingMode.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.finishPairingHelp() {
    pairHelpButton.text = "🔗 PAIR HELP"
    pairHelpButton.isEnabled = true
    isPairingMode = false
}
