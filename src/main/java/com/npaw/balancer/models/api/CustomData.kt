/*
 * Holds balancer settings read from a JSON object. The four settings groups fall back to fresh
 * default instances when absent. The "diagnosticTool" and "options" entries fall back to null.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The annotation makes Moshi use a dedicated adapter class instead of reflection.
 */
@JsonClass(generateAdapter = true)
data class CustomData(

    @Json(name = "latencyProbe")
    val latencyProbeSettings: LatencyProbeSettings = LatencyProbeSettings(),

    @Json(name = "cdnBWEstimation")
    val cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings = CdnBandwidthEstimationSettings(),

    @Json(name = "bolina")
    val bolinaSettings: BolinaSettings = BolinaSettings(),

    @Json(name = "cdnTimeout")
    val cdnTimeoutSettings: CdnTimeoutSettings = CdnTimeoutSettings(),

    @Json(name = "diagnosticTool")
    val diagnosticConfigSettings: DiagnosticConfigSettings? = null,

    @Json(name = "options")
    val options: Map<String, Any>? = null

)
