/*
 * Also just calls diagnoseIssues, so it behaves the same as runDiagnosis.
 */
package ai.zalvitor.edgeconnect

internal suspend fun MainActivity.runPostDiagnosis(): DiagnosticResult = diagnoseIssues()
