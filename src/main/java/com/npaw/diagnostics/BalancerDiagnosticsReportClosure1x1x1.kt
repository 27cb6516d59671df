/*
 * Builds the body of the "CDN ProBalancer" report from what a BalancerDiagnostics instance has
 * gathered. It counts the sent requests by event once and passes that tally to the two event
 * tests. It then adds tests for the API response and for CDN decisions, and when the API returned
 * settings it also logs the CDN table and merges its result into the current diagnosis.
 */
package com.npaw.diagnostics

import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.providers.CdnProvider
import com.npaw.diagnostics.balancer.ApiResponseStatus
import com.npaw.diagnostics.dsl.DiagnosticsTestScope
import com.npaw.diagnostics.dsl.Fail
import com.npaw.diagnostics.dsl.Pass

internal class BalancerDiagnosticsReportClosure1x1x1(
    private val diagnostics: BalancerDiagnostics
) : suspend (DiagnosticsTestScope) -> Unit {

    override suspend fun invoke(scope: DiagnosticsTestScope) {

        // Maps each event value to how many sent requests carried it. For example, two "cdn"
        // requests and one other request give {cdn=2, other=1}; no sent requests give an empty
        // map.
        val eventsCount = diagnostics.sentRequests.groupingBy { it.event }.eachCount()

        scope.test("Any event sent to server", BalancerDiagnosticsReportClosure1x1x1x1(diagnostics, eventsCount))

        scope.test("All mandatory events sent to server", BalancerDiagnosticsReportClosure1x1x1x2(eventsCount))

        scope.test("Intercepted requests", BalancerDiagnosticsReportClosure1x1x1x3(diagnostics))

        scope.test("Successful response from the CDN Selector API: ${diagnostics.balancer.accountCode}/${diagnostics.balancer.options.profileName}") {
            when(val response = diagnostics.manifestApiResponseStatus) {
                is ApiResponseStatus.Success -> Pass("YES")
                is ApiResponseStatus.Error -> Fail("NO - ${response.description}")
                ApiResponseStatus.None -> Fail("NO - There was no API Response")
            }
        }

        scope.test("Made decision based on CDN Selector API") {
            // Counts only intercepted requests whose active CDN list was non-empty, so requests
            // without CDN info do not make this pass.
            if(diagnostics.requestsWithCdnListCount > 0) {
                Pass("YES - Made decisions for ${diagnostics.requestsWithCdnListCount} requests")
            } else {
                Fail("NO")
            }
        }

        (diagnostics.manifestApiResponseStatus as? ApiResponseStatus.Success)?.settings?.let { settings ->
            if(settings.activeSwitching == SwitchingMethod.NONE) {
                scope.logWarning("Active Switching is disabled!")
            }

            // Providers from every registered factory are built for these settings, and only the
            // CdnProvider ones are tabled; the table's Warn or Pass is added to the diagnosis.
            scope.currentDiagnosis += with(diagnostics) { scope.logCdnList(diagnostics.providerFactories.flatMap { it.getProviders(settings) }.filterIsInstance<CdnProvider>()) }
        }

    }
}
