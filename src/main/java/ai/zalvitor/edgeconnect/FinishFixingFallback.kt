/*
 * Does the same reset as finishFixing: it restores the fix button label, re-enables the button and
 * clears isFixing.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.finishFixingFallback() {
    fixItButton.text = "🔧 FIX IT"
    fixItButton.isEnabled = true
    isFixing = false
}
