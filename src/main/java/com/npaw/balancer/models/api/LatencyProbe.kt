/*
 * Holds the timing settings for latency probing, in milliseconds: a call timeout, the spacing
 * between calls and the spacing between bursts, each with a default when absent.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LatencyProbe(
    val callTimeoutMilliseconds: Long = defaultCallTimeout,
    val timeBetweenCallsMilliseconds: Long = defaultTimeBetweenCalls,
    val timeBetweenBurstsMilliseconds: Long = defaultTimeBetweenBursts
) {

    companion object {
        internal const val defaultCallTimeout = 500L
        internal const val defaultTimeBetweenCalls = 1000L
        internal const val defaultTimeBetweenBursts = 5000L
    }
}
