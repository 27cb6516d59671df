/*
 * Top-level scope handed to runDiagnostics, logging without a prefix. diagnose runs its block in a
 * new test scope titled with "Certification", then logs one summary line chosen by that scope's
 * final currentDiagnosis.
 */
package com.npaw.diagnostics.dsl

import com.npaw.extensions.Log

class DiagnosticsTestContainerScope internal constructor() : DiagnosticsScope("") {

    suspend fun diagnose(title: String, block: suspend DiagnosticsTestScope.() -> Unit) {
        val scope = DiagnosticsTestScope("$title Certification")
        block(scope)

        with(scope) {
            when (currentDiagnosis) {
                is Fail -> Log.diagnostics.error("❌ $title is NOT integrated!")
                is Warn -> Log.diagnostics.warn("❗ $title might not be integrated!")
                is Pass -> Log.diagnostics.info("✅ $title is integrated!")
            }
        }
    }
}
