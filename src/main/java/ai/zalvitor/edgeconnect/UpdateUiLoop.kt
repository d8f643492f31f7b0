/*
 * Refreshes the UI views once a second until the coroutine is cancelled at delay.
 */
package ai.zalvitor.edgeconnect

import kotlinx.coroutines.delay

internal suspend fun MainActivity.updateUiLoop() {
    while (true) {
        updateUiViews()
        delay(1000)
    }
}
