/*
 * Immutable snapshot types of the balancer's running totals: one Cdn entry per CDN provider, split
 * into active and inactive lists, plus a P2p block.
 */
package com.npaw.balancer.models.stats

/**
 * The balancer's running totals: one entry per CDN (active or not) and the P2P totals. The "cdn" ping sends
 * the difference between two of these.
 */
data class BalancerStats(
    val cdnStats: CdnLoader = CdnLoader(),
    val p2pStats: P2p = P2p()
) {
    /**
     * The split follows each CDN's active flag from the API, not whether it is banned. A banned
     * CDN stays in the active list with banned set to true.
     */
    data class CdnLoader(
        val activeCdnList: List<Cdn> = emptyList(),
        val inactiveCdnList: List<Cdn> = emptyList()
    )

    /**
     * Totals since the provider object was created. Times are sums of per-response durations, so
     * the average response time is responseTimeMilliseconds divided by responseCount. For example,
     * 900 ms over 3 responses is 300 ms. Nullable fields stay null when no value has been
     * recorded.
     */
    data class Cdn(
        val provider: String,
        val name: String,
        val banned: Boolean = false,
        val bannedCount: Int = 0,
        val unbannedCount: Int = 0,
        val lastDownloadedOriginalSegmentURL: String? = null,
        val responseTimeMilliseconds: Long = 0L,
        val responseBodyBytes: Long = 0L,
        val responseCount: Int = 0,
        val videoResponseTimeMilliseconds: Long = 0L,
        val videoResponseBodyBytes: Long = 0L,
        val videoResponseCount: Int = 0,
        val cacheHitResponseCount: Int = 0,
        val cacheMissResponseCount: Int = 0,
        val errors: Int = 0,
        val minimumBandwidthBitsPerSecond: Double? = null,
        val maximumBandwidthBitsPerSecond: Double? = null,
        val minimumLatencyMilliseconds: Long? = null,
        val averageLatencyMilliseconds: Double? = null,
        val maximumLatencyMilliseconds: Long? = null
    )

    /**
     * Name and provider default to "P2P", so an empty block still identifies itself, and every
     * counter starts at zero.
     */
    data class P2p(
        val provider: String = "P2P",
        val name: String = "P2P",
        val lastDownloadedOriginalSegmentURL: String? = null,
        val responseTimeMilliseconds: Long = 0L,
        val responseBodyBytes: Long = 0L,
        val responseCount: Int = 0,
        val uploadedTimeMilliseconds: Long = 0L,
        val uploadedBytes: Long = 0L,
        val uploadedSegments: Int = 0,
        val videoResponseTimeMilliseconds: Long = 0L,
        val videoResponseBodyBytes: Long = 0L,
        val videoResponseCount: Int = 0,
        val minimumBandwidthBitsPerSecond: Double? = null,
        val maximumBandwidthBitsPerSecond: Double? = null,
        val minimumLatencyMilliseconds: Long? = null,
        val averageLatencyMilliseconds: Double? = null,
        val maximumLatencyMilliseconds: Long? = null,
        val activePeers: Int = 0,
        val totalPeers: Int = 0,
        val failedRequests: FailedRequests = FailedRequests(),
        val discardedUploadedSegment: Int = 0,
        val discardedUploadedBytes: Long = 0L,
        val discardedDownloadedBytes: Long = 0L
    )

    /**
     * Counts of failed P2P requests, in total and under three named kinds.
     */
    data class FailedRequests(
        val total: Int = 0,
        val absent: Int = 0,
        val timeout: Int = 0,
        val error: Int = 0
    )
}
