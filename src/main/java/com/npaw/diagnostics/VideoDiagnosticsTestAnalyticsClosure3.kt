package com.npaw.diagnostics

import com.npaw.diagnostics.dsl.Pass
import com.npaw.diagnostics.dsl.Result
import com.npaw.diagnostics.dsl.Warn

/**
 * If any of the mandatory events was not received, warn about it:
 *
 *          NO - Missing mandatory events: (Event1, Event2, ... )
 *
 * Otherwise, show:
 *
 *          YES
 */
internal class VideoDiagnosticsTestAnalyticsClosure3(
    private val mandatoryEvents: Set<String>,
    private val requestsCountByEvent: Map<String, Int>
) : suspend () -> Result {

    override suspend fun invoke(): Result {
        // Sent events that are not mandatory do not affect the result; only absent mandatory ones
        // are listed.
        val missingMandatoryEvents = mandatoryEvents - requestsCountByEvent.keys

        return when {
            // A gap is a Warn, not a Fail, so the section is reported as possibly not integrated.
            missingMandatoryEvents.isEmpty() -> Pass("YES")
            else -> Warn("NO - Missing mandatory events: (${missingMandatoryEvents.joinToString(", ")})")
        }
    }
}
