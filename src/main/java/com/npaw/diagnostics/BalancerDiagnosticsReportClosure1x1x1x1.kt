/*
 * Implements a suspendable check that returns Pass when the balancer diagnostics hold at least one
 * sent request, and Fail("NO") otherwise.
 */
package com.npaw.diagnostics

import com.npaw.diagnostics.dsl.Fail
import com.npaw.diagnostics.dsl.Pass
import com.npaw.diagnostics.dsl.Result
import com.npaw.diagnostics.utils.prettyString

internal class BalancerDiagnosticsReportClosure1x1x1x1(
    private val balancerDiagnostics: BalancerDiagnostics,
    private val sentRequestsCountByEvent: Map<String, Int>
) : suspend () -> Result {
    override suspend fun invoke(): Result {
        return when {
            // Only sentRequests decides the outcome; the per-event count map is used just to build
            // the Pass description.
            balancerDiagnostics.sentRequests.size > 0 -> Pass(
                description = "YES - Sent events: (${sentRequestsCountByEvent.prettyString()})"
            )
            else -> Fail("NO")
        }
    }
}
