/*
 * Implements a suspendable check that returns Pass when the balancer diagnostics report a positive
 * intercepted-request count, and Fail("NO") otherwise.
 */
package com.npaw.diagnostics

import com.npaw.diagnostics.dsl.Fail
import com.npaw.diagnostics.dsl.Pass
import com.npaw.diagnostics.dsl.Result

internal class BalancerDiagnosticsReportClosure1x1x1x3(
    private val balancerDiagnostics: BalancerDiagnostics
) : suspend () -> Result {
    override suspend fun invoke(): Result {
        return when {
            // A count of zero or below falls through to Fail; the Pass description reads the same
            // count again.
            balancerDiagnostics.interceptedRequestsCount > 0 -> Pass(
                description = "YES - Intercepted ${balancerDiagnostics.interceptedRequestsCount} requests"
            )
            else -> Fail("NO")
        }
    }
}
