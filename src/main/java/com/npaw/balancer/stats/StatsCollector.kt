/*
 * Shared holder of the balancer's reported state. The balancer sets its fields from API answers
 * and manifests. It also holds the CDN provider list, whose counters are read live each time stats
 * is requested.
 */
package com.npaw.balancer.stats

import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.providers.CdnProvider

/** Collects the balancer's stats: the last API decision and the totals of the CDN providers. */
class StatsCollector {
    @Volatile var responseUUID: String? = null
    @Volatile var activeSwitching: SwitchingMethod = SwitchingMethod.NONE
    @Volatile var cdnPriority: String? = null
    @Volatile var announcedCdns: Int = 0
    @Volatile var apiResponseTimeMilliseconds: Long? = null
        private set
    @Volatile var manifestCount: Int = 0
        private set

    @Volatile
    var cdnProviders: List<CdnProvider> = emptyList()

    fun onSucessfullApiResponse(requestTime: Long) {
        apiResponseTimeMilliseconds = requestTime
    }

    fun onNewManifest(content: String) {
        // Empty manifest content is not counted.
        if (content.isNotEmpty()) manifestCount++
    }

    val stats: BalancerStats
        get() {
            // Each read builds a fresh snapshot from the providers' current counters, split by the
            // API's active flag. P2P totals stay at their defaults.
            val (active, inactive) = cdnProviders.partition { it.info.isActive }
            return BalancerStats(BalancerStats.CdnLoader(active.map { it.toStats() }, inactive.map { it.toStats() }))
        }

    fun shutdown() {
        // Clearing the list makes later snapshots empty, which the ping adapter treats as nothing
        // to send.
        cdnProviders = emptyList()
    }
}
