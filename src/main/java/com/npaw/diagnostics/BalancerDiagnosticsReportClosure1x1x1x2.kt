/*
 * Implements a suspendable check that returns Warn, not Fail, when any mandatory CDN event never
 * shows up as a key of the sent-request count map.
 */
package com.npaw.diagnostics

import com.npaw.diagnostics.dsl.Pass
import com.npaw.diagnostics.dsl.Result
import com.npaw.diagnostics.dsl.Warn

internal class BalancerDiagnosticsReportClosure1x1x1x2(
    private val sentRequestsCountByEvent: Map<String, Int>
) : suspend () -> Result {
    override suspend fun invoke(): Result {
        // Only keys are compared, so an event listed with count 0 still counts as sent; mandatory
        // A and B with key A leaves B missing.
        val missingKeys = mandatoryCDNEvents.minus(sentRequestsCountByEvent.keys)
        return if (missingKeys.isEmpty()) {
            Pass("YES")
        } else {
            Warn(description = "NO - Missing mandatory events: (${missingKeys.joinToString(", ")})")
        }
    }
}
