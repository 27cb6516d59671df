package com.npaw.diagnostics

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Which diagnostics are reported, and after how long. */
@JsonClass(generateAdapter = true)
data class DiagnosticOptions(
    val proBalancerEnabled: Boolean = true,
    val videoAnalyticsEnabled: Boolean = true,
    val adAnalyticsEnabled: Boolean = true,
    @Json(name = "timeout") val reportTriggerTimeoutMilliseconds: Long = 300_000L
)
