package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

/** How CDN bandwidths are averaged and when an unused CDN is tried again. */
@JsonClass(generateAdapter = true)
data class CdnBandwidthEstimationSettings(
    val lastMeasurementWeight: Double = 0.5,
    val minimumDurationSinceLastUsedForTrialMilliseconds: Long = 60_000L,
    val maximumRelativeDeltaForTrial: Double = 0.2
)
