/*
 * Builds a JSON ping that describes CDN and P2P traffic between two successive BalancerStats
 * snapshots. BalancerPing.from takes the previous snapshot (or null) and the current one. It hands
 * the CDN loader stats to Cdn.fromList and the P2P stats to P2p.from, and toString then serializes
 * the result with the shared MOSHI instance. Counters are sent as the change since the previous
 * snapshot, and a change of zero becomes null so that Moshi, which skips nulls by default, leaves
 * the key out. The caller supplies the previous snapshot; with null, every change equals the
 * current absolute value.
 */
package com.npaw.balancer.analytics

import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.extensions.MOSHI
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The cdns map is keyed by provider name, and p2p is null when the factory finds no P2P change to
 * report.
 */
data class BalancerPing(
    val cdns: Map<String, Cdn>,
    val p2p: P2p?
) {

    /**
     * toString returns the JSON text rather than the usual data-class form, so logging a ping or
     * concatenating it into a string yields the JSON body. The !! turns a null result from the
     * adapter into an exception.
     */
    override fun toString() = MOSHI.adapter(BalancerPing::class.java).toJson(this)!!

    /**
     * The P2P check compares the whole data class, not just the counters. Only provider "P2P",
     * name "P2P", a null resource URL and all-null changes equal P2p("P2P", "P2P"). Any other
     * provider or name, or a non-null segment URL, keeps the entry even when every counter is
     * unchanged.
     */
    companion object Factory {
        // The P2P entry is left out when it carries no change since the last stats
        fun from(lastBalancerStats: BalancerStats?, balancerStats: BalancerStats): BalancerPing =
            BalancerPing(
                Cdn.fromList(lastBalancerStats?.cdnStats, balancerStats.cdnStats),
                P2p.from(lastBalancerStats?.p2pStats, balancerStats.p2pStats).takeIf { it != P2p("P2P", "P2P") }
            )
    }

    @JsonClass(generateAdapter = true)
    data class Cdn(
        val provider: String,
        @Json(name = "profile_name") val name: String,
        @Json(name = "is_banned") val isBanned: Boolean,
        @Json(name = "is_active") val isActive: Boolean,
        @Json(name = "resource") val lastDownloadedVideoOriginalUrl: String? = null,
        @Json(name = "banned") val bannedCount: Int? = null,
        @Json(name = "unbanned") val unbannedCount: Int? = null,
        @Json(name = "time") val responseTimeMilliseconds: Long? = null,
        @Json(name = "downloaded_bytes") val responseBodyBytes: Long? = null,
        @Json(name = "downloaded_chunks") val responseCount: Int? = null,
        @Json(name = "response_time") val averageResponseTimeMilliseconds: Double? = null,
        @Json(name = "video_time") val videoResponseTimeMilliseconds: Long? = null,
        @Json(name = "video_downloaded_bytes") val videoResponseBodyBytes: Long? = null,
        @Json(name = "video_downloaded_chunks") val videoResponseCount: Int? = null,
        @Json(name = "cache_hit_chunks") val cacheHitResponseCount: Int? = null,
        @Json(name = "cache_miss_chunks") val cacheMissResponseCount: Int? = null,
        val errors: Int? = null,
        @Json(name = "min_bandwidth") val minimumBandwidthBitsPerSecond: Double? = null,
        @Json(name = "max_bandwidth") val maximumBandwidthBitsPerSecond: Double? = null,
        @Json(name = "min_ping_time") val minimumLatencyMilliseconds: Long? = null,
        @Json(name = "avg_ping_time") val averageLatencyMilliseconds: Double? = null,
        @Json(name = "max_ping_time") val maximumLatencyMilliseconds: Long? = null
    ) {
        // Current and last stats are matched by provider. A CDN that appears in both lists ends up
        // as its active form.
        companion object Factory {
            // Active CDNs report the difference to the last stats; unchanged values become null
            fun fromList(
                lastCdnLoaderStats: BalancerStats.CdnLoader?,
                cdnLoaderStats: BalancerStats.CdnLoader
            ): Map<String, Cdn> {
                // Previous values come only from CDNs that were active in the last snapshot. A CDN
                // that was inactive then, or any CDN when there is no last snapshot, is compared
                // against zero, so it reports its full totals. If several entries share a
                // provider, associateBy keeps the last one.
                val lastProviderCdnMap = lastCdnLoaderStats?.activeCdnList?.associateBy(BalancerStats.Cdn::provider)

                // Inactive CDNs carry only their identity with both flags false, so no counters or
                // resource URL are reported for them.
                val inactive = cdnLoaderStats.inactiveCdnList.map {
                    Cdn(
                        it.provider,
                        it.name,
                        false,
                        false
                    )
                }.associateBy(Cdn::provider)

                // The same duplicate rule applies here: the last active entry per provider wins.
                val activeProviderCdnMap = cdnLoaderStats.activeCdnList.associateBy(BalancerStats.Cdn::provider)

                // Bandwidth and latency fields below stay null whenever the current value is null.
                // When only the last value is null, the current value is sent as is; for example,
                // a current minimum bandwidth of 2.0e6 with no last value gives 2.0e6.
                val active = activeProviderCdnMap.mapValues { (provider, cdn) ->
                    val lastCdn = lastProviderCdnMap?.get(provider)
                    // Counter example: responseCount 12 now and 10 last gives responseCount 2.
                    // bannedCount 1 now and 1 last gives 0, which becomes null and is left out of
                    // the JSON. The ban flag and resource URL are copied from the current stats,
                    // not compared.
                    Cdn(
                        provider = cdn.provider,
                        name = cdn.name,
                        isBanned = cdn.banned,
                        isActive = true,
                        lastDownloadedVideoOriginalUrl = cdn.lastDownloadedOriginalSegmentURL,
                        bannedCount = (cdn.bannedCount - (lastCdn?.bannedCount ?: 0)).takeIf { it != 0 },
                        unbannedCount = (cdn.unbannedCount - (lastCdn?.unbannedCount ?: 0)).takeIf { it != 0 },
                        responseTimeMilliseconds = (cdn.responseTimeMilliseconds - (lastCdn?.responseTimeMilliseconds
                            ?: 0L)).takeIf { it != 0L },
                        responseBodyBytes = (cdn.responseBodyBytes - (lastCdn?.responseBodyBytes
                            ?: 0L)).takeIf { it != 0L },
                        responseCount = (cdn.responseCount - (lastCdn?.responseCount ?: 0)).takeIf { it != 0 },
                        averageResponseTimeMilliseconds = ((if (cdn.responseCount == 0) 0.0 else {
                            // The average is the mean over all responses so far, guarded against
                            // division by zero when there are no responses. The field reports the
                            // change in that mean, not the mean of the new responses. For example,
                            // 3000 ms over 10 responses now (300.0) minus 1000 ms over 5 last
                            // (200.0) gives 100.0.
                            cdn.responseTimeMilliseconds.toDouble() / cdn.responseCount
                        }) - (if (lastCdn == null) 0.0 else {
                            // lastCdn is null both with no previous snapshot and for a provider
                            // that was not active then, and both cases count as a previous average
                            // of 0.0.
                            if (lastCdn.responseCount == 0) 0.0 else {
                                lastCdn.responseTimeMilliseconds.toDouble() / lastCdn.responseCount
                            }
                        })).takeIf { it != 0.0 },
                        videoResponseTimeMilliseconds = (cdn.videoResponseTimeMilliseconds - (lastCdn?.videoResponseTimeMilliseconds
                            ?: 0L)).takeIf { it != 0L },
                        videoResponseBodyBytes = (cdn.videoResponseBodyBytes - (lastCdn?.videoResponseBodyBytes
                            ?: 0L)).takeIf { it != 0L },
                        videoResponseCount = (cdn.videoResponseCount - (lastCdn?.videoResponseCount
                            ?: 0)).takeIf { it != 0 },
                        cacheHitResponseCount = (cdn.cacheHitResponseCount - (lastCdn?.cacheHitResponseCount
                            ?: 0)).takeIf { it != 0 },
                        cacheMissResponseCount = (cdn.cacheMissResponseCount - (lastCdn?.cacheMissResponseCount
                            ?: 0)).takeIf { it != 0 },
                        errors = (cdn.errors - (lastCdn?.errors ?: 0)).takeIf { it != 0 },
                        minimumBandwidthBitsPerSecond = cdn.minimumBandwidthBitsPerSecond?.let { minimumBandwidthBitsPerSecond ->
                            (minimumBandwidthBitsPerSecond - (lastCdn?.minimumBandwidthBitsPerSecond
                                ?: 0.0)).takeIf { it != 0.0 }
                        },
                        maximumBandwidthBitsPerSecond = cdn.maximumBandwidthBitsPerSecond?.let { maximumBandwidthBitsPerSecond ->
                            (maximumBandwidthBitsPerSecond - (lastCdn?.maximumBandwidthBitsPerSecond
                                ?: 0.0)).takeIf { it != 0.0 }
                        },
                        minimumLatencyMilliseconds = cdn.minimumLatencyMilliseconds?.let { minimumLatencyMilliseconds ->
                            (minimumLatencyMilliseconds - (lastCdn?.minimumLatencyMilliseconds
                                ?: 0L)).takeIf { it != 0L }
                        },
                        averageLatencyMilliseconds = cdn.averageLatencyMilliseconds?.let { averageLatencyMilliseconds ->
                            (averageLatencyMilliseconds - (lastCdn?.averageLatencyMilliseconds
                                ?: 0.0)).takeIf { it != 0.0 }
                        },
                        maximumLatencyMilliseconds = cdn.maximumLatencyMilliseconds?.let { maximumLatencyMilliseconds ->
                            (maximumLatencyMilliseconds - (lastCdn?.maximumLatencyMilliseconds
                                ?: 0L)).takeIf { it != 0L }
                        }
                    )
                }
                // For a provider present in both maps, the entry from active replaces the one from
                // inactive, because the right-hand map wins in Map plus.
                return inactive + active
            }
        }
    }

    /**
     * Describes the single P2P entry. It mirrors Cdn's traffic fields, adds upload, peer, failure
     * and late-chunk counters, and has no ban or activity flags.
     */
    @JsonClass(generateAdapter = true)
    data class P2p(
        val provider: String,
        @Json(name = "profile_name") val name: String,
        @Json(name = "resource") val lastDownloadedVideoOriginalUrl: String? = null,
        @Json(name = "time") val responseTimeMilliseconds: Long? = null,
        @Json(name = "downloaded_bytes") val responseBodyBytes: Long? = null,
        @Json(name = "downloaded_chunks") val responseCount: Int? = null,
        @Json(name = "uploaded_time") val uploadedTimeMilliseconds: Long? = null,
        @Json(name = "uploaded_bytes") val uploadedBytes: Long? = null,
        @Json(name = "uploaded_chunks") val uploadedCount: Int? = null,
        @Json(name = "response_time") val averageResponseTimeMilliseconds: Double? = null,
        @Json(name = "video_time") val videoResponseTimeMilliseconds: Long? = null,
        @Json(name = "video_downloaded_bytes") val videoResponseBodyBytes: Long? = null,
        @Json(name = "video_downloaded_chunks") val videoResponseCount: Int? = null,
        @Json(name = "min_bandwidth") val minimumBandwidthBitsPerSecond: Double? = null,
        @Json(name = "max_bandwidth") val maximumBandwidthBitsPerSecond: Double? = null,
        @Json(name = "min_ping_time") val minimumLatencyMilliseconds: Long? = null,
        @Json(name = "avg_ping_time") val averageLatencyMilliseconds: Double? = null,
        @Json(name = "max_ping_time") val maximumLatencyMilliseconds: Long? = null,
        @Json(name = "active_peers") val activePeers: Int? = null,
        val peers: Int? = null,
        val errors: Int? = null,
        @Json(name = "missed_downloaded_chunks") val missedDownloadedChunks: Int? = null,
        @Json(name = "timeout_errors") val timeoutErrors: Int? = null,
        @Json(name = "other_errors") val otherErrors: Int? = null,
        @Json(name = "late_uploaded_chunks") val discardedUploadedChunks: Int? = null,
        @Json(name = "late_uploaded_bytes") val discardedUploadedBytes: Long? = null,
        @Json(name = "late_downloaded_bytes") val discardedDownloadedBytes: Long? = null
    ) {
        // Each counter is the current value minus the last one, or minus zero when lastP2pStats is
        // null, and zero results become null. Provider, name and segment URL are copied from the
        // current stats.
        companion object Factory {
            /**
             * Arguments are positional, so they must follow the constructor order. For example,
             * failedRequests.total feeds errors, absent feeds missedDownloadedChunks, timeout
             * feeds timeoutErrors and error feeds otherErrors. Likewise, uploadedSegments feeds
             * uploadedCount and discardedUploadedSegment feeds discardedUploadedChunks. Inserting
             * or reordering a constructor parameter shifts every later value, with no compile
             * error where the types still match.
             */
            fun from(lastP2pStats: BalancerStats.P2p?, p2pStats: BalancerStats.P2p): P2p = P2p(
                p2pStats.provider,
                p2pStats.name,
                p2pStats.lastDownloadedOriginalSegmentURL,
                (p2pStats.responseTimeMilliseconds - (lastP2pStats?.responseTimeMilliseconds ?: 0L)).takeIf { it != 0L },
                (p2pStats.responseBodyBytes - (lastP2pStats?.responseBodyBytes ?: 0L)).takeIf { it != 0L },
                (p2pStats.responseCount - (lastP2pStats?.responseCount ?: 0)).takeIf { it != 0 },
                (p2pStats.uploadedTimeMilliseconds - (lastP2pStats?.uploadedTimeMilliseconds
                    ?: 0L)).takeIf { it != 0L },
                (p2pStats.uploadedBytes - (lastP2pStats?.uploadedBytes ?: 0L)).takeIf { it != 0L },
                (p2pStats.uploadedSegments - (lastP2pStats?.uploadedSegments ?: 0)).takeIf { it != 0 },
                ((if (p2pStats.responseCount == 0) 0.0 else {
                    // This is the same change-in-mean as the CDN average. When both snapshots have
                    // zero responses, both sides are 0.0 and the field becomes null.
                    p2pStats.responseTimeMilliseconds.toDouble() / p2pStats.responseCount
                }) - (if (lastP2pStats == null) 0.0 else {
                    // A missing previous snapshot counts as a previous average of 0.0, so the
                    // first ping sends the full current mean, for example 4000 ms over 8 responses
                    // giving 500.0.
                    if (lastP2pStats.responseCount == 0) 0.0 else {
                        lastP2pStats.responseTimeMilliseconds.toDouble() / lastP2pStats.responseCount
                    }
                })).takeIf { it != 0.0 },
                (p2pStats.videoResponseTimeMilliseconds - (lastP2pStats?.videoResponseTimeMilliseconds
                    ?: 0L)).takeIf { it != 0L },
                (p2pStats.videoResponseBodyBytes - (lastP2pStats?.videoResponseBodyBytes ?: 0L)).takeIf { it != 0L },
                (p2pStats.videoResponseCount - (lastP2pStats?.videoResponseCount ?: 0)).takeIf { it != 0 },
                p2pStats.minimumBandwidthBitsPerSecond?.let { minimumBandwidthBitsPerSecond ->
                    (minimumBandwidthBitsPerSecond - (lastP2pStats?.minimumBandwidthBitsPerSecond
                        ?: 0.0)).takeIf { it != 0.0 }
                },
                p2pStats.maximumBandwidthBitsPerSecond?.let { maximumBandwidthBitsPerSecond ->
                    (maximumBandwidthBitsPerSecond - (lastP2pStats?.maximumBandwidthBitsPerSecond
                        ?: 0.0)).takeIf { it != 0.0 }
                },
                p2pStats.minimumLatencyMilliseconds?.let { minimumLatencyMilliseconds ->
                    (minimumLatencyMilliseconds - (lastP2pStats?.minimumLatencyMilliseconds ?: 0L)).takeIf { it != 0L }
                },
                p2pStats.averageLatencyMilliseconds?.let { averageLatencyMilliseconds ->
                    (averageLatencyMilliseconds - (lastP2pStats?.averageLatencyMilliseconds ?: 0.0)).takeIf { it != 0.0 }
                },
                p2pStats.maximumLatencyMilliseconds?.let { maximumLatencyMilliseconds ->
                    (maximumLatencyMilliseconds - (lastP2pStats?.maximumLatencyMilliseconds ?: 0L)).takeIf { it != 0L }
                },
                (p2pStats.activePeers - (lastP2pStats?.activePeers ?: 0)).takeIf { it != 0 },
                (p2pStats.totalPeers - (lastP2pStats?.totalPeers ?: 0)).takeIf { it != 0 },
                (p2pStats.failedRequests.total - (lastP2pStats?.failedRequests?.total ?: 0)).takeIf { it != 0 },
                (p2pStats.failedRequests.absent - (lastP2pStats?.failedRequests?.absent ?: 0)).takeIf { it != 0 },
                (p2pStats.failedRequests.timeout - (lastP2pStats?.failedRequests?.timeout ?: 0)).takeIf { it != 0 },
                (p2pStats.failedRequests.error - (lastP2pStats?.failedRequests?.error ?: 0)).takeIf { it != 0 },
                (p2pStats.discardedUploadedSegment - (lastP2pStats?.discardedUploadedSegment
                    ?: 0)).takeIf { it != 0 },
                (p2pStats.discardedUploadedBytes - (lastP2pStats?.discardedUploadedBytes ?: 0L)).takeIf { it != 0L },
                (p2pStats.discardedDownloadedBytes - (lastP2pStats?.discardedDownloadedBytes ?: 0L)).takeIf { it != 0L }
            )
        }
    }
}
