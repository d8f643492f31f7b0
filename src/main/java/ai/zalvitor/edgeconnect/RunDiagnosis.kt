/*
 * Returns the result of diagnoseIssues unchanged.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.runDiagnosis(): DiagnosticResult = diagnoseIssues()
