/*
 * Builds the ordered list of providers to try for an outgoing request. sortedValidProviders
 * gathers providers from every factory and drops any that fail the validity check. It then orders
 * the rest by the settings' switching method. Both priority orderings depend on
 * providerUsedForLastVideoSegment, which this class reads but never assigns, and on shouldBeTried,
 * which compares a provider's measured or latency-estimated bandwidth with a target. With
 * noProbing on, validity uses the testing check, and a provider that has been idle long enough is
 * unbanned when it qualifies for a retry.
 */
package com.npaw.balancer.providers

import android.os.SystemClock
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.balancer.utils.extensions.isManifest
import com.npaw.shared.extensions.Log
import okhttp3.Call

class ActiveSwitcher(
    private val providerFactories: List<ProviderFactory>,
    private val diagnostics: BalancerDiagnostics,
    private val options: BalancerOptions
) {

    /**
     * Last provider that served a video segment. While it is null, both priority orderings hand
     * null pivot providers to their comparators.
     */
    internal var providerUsedForLastVideoSegment: Provider? = null

    fun sortedValidProviders(settings: Settings, call: Call): List<Provider> {
        // Filter out providers that are disabled or that do not return CDNs for the given URL
        val providers = providerFactories.map { it.getAndBindProviders(settings, call) }
            .flatten()
            .filter { provider ->
                // P2P providers are not used for manifest requests
                if (provider is P2pProvider && call.request().url.isManifest) return@filter false
                // The per-request setting overrides the client option only when it is non-null.
                val noProbing = settings.noProbing ?: options.noProbing
                if (noProbing) {

                    return@filter provider.isValidForTesting()
                }

                return@filter provider.isValid()
            }

        return when (settings.activeSwitching) {
            // NONE keeps the flattened order, grouped by the order of providerFactories.
            SwitchingMethod.NONE -> providers
            SwitchingMethod.QUALITY_PRIORITY -> providers.sortedByQualityPriority(settings)
            SwitchingMethod.CDN_PRIORITY -> providers.sortedByCdnPriority(settings)
        }.also {
            diagnostics.registerActiveCdnList(settings.activeCdnList)
            Log.balancer.debug(
                "Switcher: CDN order for next request: ${it.map { it.name }}"
            )
        }
    }

    private fun List<Provider>.sortedByQualityPriority(settings: Settings): List<Provider> {
        // The quality target is the last video provider's EMA bandwidth. If that provider or its
        // EMA is missing, shouldBeTried rejects every candidate and the comparator receives a null
        // pivot.
        val targetBandwidth = providerUsedForLastVideoSegment?.emaBandwidthBitsPerSecond
        val minimumEMAProvider = sortedWith(ActiveSwitcherSortedByQualityPriorityInlinedSortedByClosure())
            .firstOrNull { it.shouldBeTried(settings, targetBandwidth) }

        return sortedWith(ActiveSwitcherSortedByQualityPriorityInlinedSortedByDescendingClosure(minimumEMAProvider, settings))
    }

    private fun List<Provider>.sortedByCdnPriority(settings: Settings): List<Provider> {
        val minimumBandwidthBits = settings.minimumBandwidthBitsPerSecond

        // Searches only providers listed before the last-used one in the current list. If the
        // last-used provider is absent, takeWhile yields the whole list.
        val lastPreviousProviderThatCanBeUsed =
            providerUsedForLastVideoSegment?.let { usedProvider ->
                takeWhile { it != usedProvider }
                    .sortedWith(ActiveSwitcherSortedByCdnPriorityInlinedSortedByClosure())
                    .firstOrNull { it.shouldBeTried(settings, minimumBandwidthBits) }
            }

        // Searched only when no earlier provider qualified. takeLastWhile yields the providers
        // after the last-used one, or the whole list if it is absent.
        val firstNextProviderThatCanBeUsed =
            providerUsedForLastVideoSegment
                ?.takeIf { lastPreviousProviderThatCanBeUsed == null }
                ?.let { usedProvider ->
                    takeLastWhile { it != usedProvider }
                }?.sortedWith(ActiveSwitcherSortedByCdnPriorityInlinedSortedByClosure2())
                ?.firstOrNull { it.shouldBeTried(settings, minimumBandwidthBits) }

        return sortedWith(
            ActiveSwitcherSortedByCdnPriorityInlinedSortedByDescendingClosure(
                lastPreviousProviderThatCanBeUsed,
                firstNextProviderThatCanBeUsed,
                settings
            )
        )
    }

    private fun Provider.notUsedOrMeetsMinimumBandwidth(
        settings: Settings
    ): Boolean {
        // A provider with no EMA bandwidth counts as Double.MAX_VALUE, so it always passes the
        // minimum.
        val providerBandwidth = emaBandwidthBitsPerSecond ?: Double.MAX_VALUE
        return providerBandwidth >= settings.minimumBandwidthBitsPerSecond
    }

    private val Provider.estimatedBandwidthBasedOnLatency: Double?
        get() {
            val usedProvider = providerUsedForLastVideoSegment
            if (usedProvider == null)
                return null

            val usedEmaLatency = usedProvider.emaLatencyMilliseconds
                ?: return null
            val usedEmaBandwidth = usedProvider.emaBandwidthBitsPerSecond
                ?: return null

            // Scales the last provider's bandwidth by the latency ratio. For example, a used
            // provider at 20 ms and 10 Mbps, with this provider at 40 ms, gives an estimate of 5
            // Mbps. The result is null if any of the three inputs is missing.
            return emaLatencyMilliseconds?.let { emaLatencyMilliseconds ->
                usedEmaLatency * usedEmaBandwidth / emaLatencyMilliseconds
            }
        }

    private fun Provider.shouldBeTried(
        settings: Settings,
        targetBandwidth: Double?
    ): Boolean {
        // Without a target nothing qualifies, so callers end up with a null pivot.
        if (targetBandwidth == null) return false

        val noProbing = settings.noProbing ?: options.noProbing
        // If there's plenty of time since the last usage of this CDN, then attempt to use it again
        val lastUsedTimestamp = lastDownloadedVideoElapsedTimeMilliseconds
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes don't affect this gap. A provider
        // idle for at least the configured trial interval is retried whatever its bandwidth.
        if (now - lastUsedTimestamp >= settings.cdnBandwidthEstimationSettings.minimumDurationSinceLastUsedForTrialMilliseconds) {
            if (noProbing) {
                setBanned(false)
            }
            return true
        }

        // Use the latency of this CDN with the bandwidth of the previously used CDN to estimate
        // the quality of this CDN
        var estimatedFutureBandwidth = estimatedBandwidthBasedOnLatency

        // Under noProbing with quality priority, the provider's own measured EMA replaces the
        // latency-based estimate.
        if (noProbing && settings.activeSwitching == SwitchingMethod.QUALITY_PRIORITY)
            estimatedFutureBandwidth = emaBandwidthBitsPerSecond

        // If there is no latency or bandwidth information about the previous or this CDN to use,
        // then give up with trying this CDN

        if (estimatedFutureBandwidth == null ) {
            return false
        }

        // Calculate the relative difference in bandwidth between the estimated next bandwidth and
        // the target bandwidth
        val relativeDelta =
            (estimatedFutureBandwidth - targetBandwidth) / targetBandwidth

        // Dividing by 10000, truncating and then dividing by 100 prints Mbps with two decimals:
        // 12,345,678 bps becomes 1234 and then 12.34.
        Log.balancer
            .debug("[QA] Switcher: Estimated future bandwidth for $name is ${(estimatedFutureBandwidth / 10000).toInt() / 100.0}Mbps (${String.format("%.2f", relativeDelta)} relative delta against target bandwidth of ${(targetBandwidth / 10000).toInt() / 100.0}Mbps)")

        // Accepts estimates down to the allowed fraction below the target. For example, a 10 Mbps
        // target with an 8 Mbps estimate gives a delta of -0.2, which passes if
        // maximumRelativeDeltaForTrial is at least 0.2.
        return relativeDelta >= -settings.cdnBandwidthEstimationSettings.maximumRelativeDeltaForTrial
    }
}
