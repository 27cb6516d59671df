package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

/** How the CDNs' latency is probed. */
@JsonClass(generateAdapter = true)
data class LatencyProbeSettings(
    val callTimeoutMilliseconds: Long = LatencyProbe.defaultCallTimeout,
    val timeBetweenCallsMilliseconds: Long = LatencyProbe.defaultTimeBetweenCalls,
    val timeBetweenBurstsMilliseconds: Long = LatencyProbe.defaultTimeBetweenBursts,
    val chunkExpirationProbingMs: Int? = null
)
