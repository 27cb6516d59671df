/*
 * Scope for one diagnosis: creating it logs a separator and the title. Each test runs its block,
 * folds the result into currentDiagnosis with plus, and logs that result indented by four spaces.
 */
package com.npaw.diagnostics.dsl

import com.npaw.extensions.Log

class DiagnosticsTestScope internal constructor(
    title: String
) : DiagnosticsScope("    ") {

    init {
        with(Log.diagnostics) {
            info("--------------------")
            info(title)
        }
    }

    /**
     * Starts as Pass, so a diagnosis that runs no tests is summarized as integrated.
     */
    var currentDiagnosis: Result = Pass()

    suspend fun test(name: String, block: suspend () -> Result) {
        val result = block()
        currentDiagnosis += result

        when (result) {
            is Pass -> logInfo("✅ [$name] ${result.description}")
            is Warn -> logWarning("❗ [$name] ${result.description}")
            is Fail -> logError("❌ [$name] ${result.description}")
        }
    }
}
