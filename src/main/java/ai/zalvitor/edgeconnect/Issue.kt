/*
 * Pairs an IssueType category with description and detail text for one problem.
 */
package ai.zalvitor.edgeconnect

data class Issue(
    val type: IssueType,
    val description: String,
    val detail: String
)
