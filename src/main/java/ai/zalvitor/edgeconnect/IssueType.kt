/*
 * Lists the categories of problem that an Issue can report.
 */
package ai.zalvitor.edgeconnect

enum class IssueType {
    BT_DISABLED,
    WATCH_NOT_PAIRED,
    WATCH_NOT_CONNECTED,
    RELAY_NOT_RUNNING,
    PTT_AI_NOT_INSTALLED
}
