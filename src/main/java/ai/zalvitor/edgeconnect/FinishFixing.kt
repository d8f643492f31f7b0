/*
 * Resets the fix state by restoring the fix button label, re-enabling the button and clearing
 * isFixing.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.finishFixing() {
    fixItButton.text = "🔧 FIX IT"
    fixItButton.isEnabled = true
    isFixing = false
}
