/*
 * Keeps the CDN providers by name across settings reloads, so counters and averages carry over
 * when a new decision describes the same CDN.
 */
package com.npaw.balancer.providers

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.shared.core.NpawCore
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.OkHttpClient

/** Keeps one [CdnProvider] per CDN name of the API settings, in the settings' priority order. */
class CdnProviderFactory(
    val accountCode: String,
    private val options: BalancerOptions,
    private val coreAnalytics: NpawCore,
    private val apiOkHttpClient: OkHttpClient,
    private val apiEndpoint: String
) : ProviderFactory {
    private val cdnProviders = ConcurrentHashMap<String, CdnProvider>()

    override val providers: Collection<Provider>
        get() = cdnProviders.values

    /**
     * The result follows the settings' CDN order. An existing provider is kept only if its CdnInfo
     * is equal, so a changed url, provider or active flag replaces it with one whose counters
     * start at zero. Every call reapplies the current lastMeasurementWeight.
     */
    override fun getProviders(settings: Settings): List<Provider> =
        settings.providersCdnList.map { info ->
            cdnProviders.compute(info.name) { _, provider ->
                provider?.takeIf { it.info == info } ?: CdnProvider(info, options)
            }!!.also { it.lastMeasurementWeight = settings.cdnBandwidthEstimationSettings.lastMeasurementWeight }
        }

    /**
     * Keeps only active CDNs whose URL parses; the call itself plays no part in the choice.
     */
    override fun getAndBindProviders(settings: Settings, call: Call): List<Provider> =
        getProviders(settings).filter { (it as CdnProvider).info.isActive && it.info.httpUrl != null }

    override fun onManifestApiSettings(settings: Settings, manifestUrl: String) {
        getProviders(settings)
    }

    /**
     * Only the map is cleared. Lists already handed out, such as the stats collector's, still hold
     * their providers.
     */
    override fun destroy() {
        cdnProviders.clear()
    }
}
