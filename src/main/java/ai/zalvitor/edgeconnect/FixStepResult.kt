/*
 * Records one fix step: what was attempted, whether it succeeded, its detail and an optional error
 * reason.
 */
package ai.zalvitor.edgeconnect

data class FixStepResult(
    val step: String,
    val attempted: String,
    val success: Boolean,
    val detail: String,
    val errorReason: String? = null
)
