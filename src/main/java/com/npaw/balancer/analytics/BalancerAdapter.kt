/*
 * Builds and sends the balancer's periodic "cdn" analytics ping. At construction the adapter
 * registers a callback with the core under one key. On each tick the core calls pingParams. It
 * reads the collector's current totals and passes them to BalancerPing.from together with the
 * totals of the previous ping. It adds the version, the account and, when set, the profile name
 * and response UUID, then records the request with diagnostics and keeps the totals for the next
 * ping. destroy stops the periodic push and then sends one final ping directly, so changes since
 * the last tick are still reported.
 */
package com.npaw.balancer.analytics

import com.npaw.analytics.core.data.RequestData
import com.npaw.analytics.core.nqs.Services
import com.npaw.analytics.core.params.ReqParams
import com.npaw.balancer.Balancer
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.stats.StatsCollector
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore

/**
 * Sends the balancer's "cdn" ping through the core: every [pingIntervalMs] while CDNs are in use, and a last one
 * on [destroy]. Each ping carries what changed since the previous one.
 */
class BalancerAdapter(
    private val balancer: Balancer,
    private val developerEventConsumer: EventConsumer,
    private val httpMethod: HttpMethod,
    private val coreAnalytics: NpawCore,
    private val diagnostics: BalancerDiagnostics,
    private val collector: StatsCollector,
    private val pingIntervalMs: Long = 60_000L
) {
    private val pingKey = "balancer_cdn_ping"
    /**
     * Totals of the previous ping, passed to BalancerPing.from as the baseline. It is null before
     * the first ping and is only written inside the synchronized pingParams.
     */
    private var lastStats: BalancerStats? = null

    init {
        coreAnalytics.pushPeriodicDataFromCallback(
            pingKey,
            developerEventConsumer,
            Services.CDN_PING,
            pingIntervalMs,
            httpMethod,
            { pingParams() },
            coreAnalytics.getSession()
        )
    }

    /** The params of the next ping, or null when no CDN has been used. */
    @Synchronized
    private fun pingParams(): Map<String, String>? {
        val stats = collector.stats
        // With no CDN provider known there is nothing to report. Returning null skips the ping and
        // leaves lastStats unchanged.
        if (stats.cdnStats.activeCdnList.isEmpty() && stats.cdnStats.inactiveCdnList.isEmpty()) return null
        val params = mutableMapOf(
            ReqParams.CDN_PING_DETAILS to BalancerPing.from(lastStats, stats).toString(),
            ReqParams.CDN_BALANCER_VERSION to balancer.version,
            ReqParams.SYSTEM to coreAnalytics.accountCode
        )
        balancer.options.profileName?.let { params[ReqParams.CDN_PROFILE_NAME] = it }
        collector.responseUUID?.let { params[ReqParams.CDN_BALANCER_RESPONSE_UUID] = it }
        // Stored only after the details are built, so the next ping's difference starts from
        // exactly these totals.
        lastStats = stats
        diagnostics.registerAsSent(RequestData(params, null, Services.CDN_PING))
        return params
    }

    fun destroy() {
        // Unregistering first keeps the periodic callback from building another ping while the
        // final one is built and pushed. The final ping is pushed only if any CDN exists.
        coreAnalytics.unregisterPeriodicPush(pingKey)
        pingParams()?.let {
            coreAnalytics.pushData(developerEventConsumer, Services.CDN_PING, httpMethod, it, coreAnalytics.getSession())
        }
    }
}
