/*
 * Returns the fix button to its idle label and enabled state, and clears isFixing.
 */
package ai.zalvitor.edgeconnect

fun resetFixItButton(mainActivity: MainActivity) {
    mainActivity.fixItButton.text = "🔧 FIX IT"
    mainActivity.fixItButton.isEnabled = true
    mainActivity.isFixing = false
}
