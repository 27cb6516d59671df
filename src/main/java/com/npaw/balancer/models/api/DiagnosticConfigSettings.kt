/*
 * Diagnostic tool settings read by Moshi from the API, with a default for every missing field, and
 * converted to the balancer's DiagnosticOptions.
 */
package com.npaw.balancer.models.api

import com.npaw.diagnostics.DiagnosticOptions
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The API's `customData.diagnosticTool`; the balancer reads it as [DiagnosticOptions]. */
@JsonClass(generateAdapter = true)
data class DiagnosticConfigSettings(
    val balancerEnabled: Boolean = true,
    val videoAnalyticsEnabled: Boolean = true,
    val adAnalyticsEnabled: Boolean = true,
    val appAnalyticsEnabled: Boolean = false,
    @Json(name = "timeout") val reportTriggerTimeoutMilliseconds: Long = 300_000L
) {
    /**
     * The arguments are positional, so their order has to match the DiagnosticOptions constructor:
     * the three enabled flags, then the timeout.
     */
    fun toDiagnosticOptions() = DiagnosticOptions(
        balancerEnabled,
        videoAnalyticsEnabled,
        adAnalyticsEnabled,
        reportTriggerTimeoutMilliseconds
    )
}
