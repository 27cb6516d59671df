package com.npaw.balancer.providers

import android.content.Context
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.stats.StatsCollector
import com.npaw.shared.core.NpawCore
import okhttp3.Call

/**
 * The factory of peer-to-peer providers. The balancer adds it only when the P2P add-on is present; the add-on
 * brings the providers, so without it there are none.
 */
class P2pProviderFactory(
    val accountCode: String,
    private val options: BalancerOptions,
    private val context: Context,
    private val statsCollector: StatsCollector,
    private val coreAnalytics: NpawCore
) : ProviderFactory {
    override val providers: Collection<Provider> = emptyList()

    override fun getProviders(settings: Settings): List<Provider> = emptyList()

    override fun getAndBindProviders(settings: Settings, call: Call): List<Provider> = emptyList()

    override fun destroy() {}
}
