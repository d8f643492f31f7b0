/*
 * Changes only the fix button's label and leaves isFixing and the enabled state alone.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.showFixingLabel() {
    fixItButton.text = "⏳ FIXING..."
}
