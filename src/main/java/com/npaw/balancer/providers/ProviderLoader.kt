/*
 * Serves each intercepted request through the providers of all factories. onManifestAPISettings
 * rebuilds the stats collector's CDN list from new settings. intercept walks the active switcher's
 * ordered valid providers and returns the first successful response. For a video segment it also
 * tells the switcher which provider served it. When every provider fails, or none is offered, it
 * sends the untouched original request.
 */
package com.npaw.balancer.providers

import android.content.Context
import com.npaw.balancer.Balancer
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.isVideo
import com.npaw.shared.core.NpawCore
import com.npaw.shared.extensions.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Serves intercepted requests from the providers: it tries them in the switcher's order, falls back to the
 * next one when one fails, and to the original request when all fail.
 */
class ProviderLoader(
    val accountCode: String,
    private val options: BalancerOptions,
    private val context: Context,
    private val providerFactories: List<ProviderFactory>,
    private val statsCollector: StatsCollector,
    private val diagnostics: BalancerDiagnostics,
    private val coreAnalytics: NpawCore,
    private val okhttpClientProvider: Balancer.OkHttpClientProvider,
    private val defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher
) {
    private val activeSwitcher = ActiveSwitcher(providerFactories, diagnostics, options)

    fun onManifestAPISettings(settings: Settings) {
        // getProviders creates or reuses the factories' providers, so the collector reads the same
        // objects that serve requests.
        statsCollector.cdnProviders = providerFactories.flatMap { it.getProviders(settings) }.filterIsInstance<CdnProvider>()
    }

    fun intercept(chain: Interceptor.Chain, settings: Settings): Response {
        val request = chain.request()
        for (provider in activeSwitcher.sortedValidProviders(settings, chain.call())) {
            try {
                val response = provider.execute(chain)
                if (response.isSuccessful) {
                    // Only video segments update this, so manifests and other files do not steer
                    // the switcher's next choice.
                    if (request.url.isVideo) activeSwitcher.providerUsedForLastVideoSegment = provider
                    return response
                }
                Log.balancer.warn("${provider.name} answered ${response.code} for ${request.url}, trying the next provider")
                // The unsuccessful response is closed before another provider is tried, releasing
                // its body and connection.
                response.close()
            } catch (e: IOException) {
                Log.balancer.warn("${provider.name} failed for ${request.url}: $e, trying the next provider")
            }
        }
        Log.balancer.warn("No provider served ${request.url}, fetching it from its own URL")
        // Also reached when the switcher offers no provider. The request then goes to its own URL
        // and no provider counts it.
        return chain.proceed(request)
    }

    fun destroy() {
        activeSwitcher.providerUsedForLastVideoSegment = null
    }
}
