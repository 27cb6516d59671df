package com.npaw.balancer.providers

import com.npaw.balancer.models.api.Settings

/** Quality priority: providers by bandwidth, unmeasured ones first. */
internal class ActiveSwitcherSortedByQualityPriorityInlinedSortedByClosure : Comparator<Provider> {
    override fun compare(a: Provider, b: Provider): Int =
        compareValues(a.emaBandwidthBitsPerSecond ?: -1.0, b.emaBandwidthBitsPerSecond ?: -1.0)
}

/** Quality priority: the provider to try first, then by bandwidth, highest (or unmeasured) first. */
internal class ActiveSwitcherSortedByQualityPriorityInlinedSortedByDescendingClosure(
    private val providerToTry: Provider?,
    private val settings: Settings
) : Comparator<Provider> {
    private fun key(provider: Provider) =
        if (provider == providerToTry) Double.MAX_VALUE else provider.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE

    override fun compare(a: Provider, b: Provider): Int = compareValues(key(b), key(a))
}

/** CDN priority: the longest unused provider first, as the one to try again. */
internal class ActiveSwitcherSortedByCdnPriorityInlinedSortedByClosure : Comparator<Provider> {
    override fun compare(a: Provider, b: Provider): Int =
        compareValues(a.lastDownloadedVideoElapsedTimeMilliseconds, b.lastDownloadedVideoElapsedTimeMilliseconds)
}

internal typealias ActiveSwitcherSortedByCdnPriorityInlinedSortedByClosure2 =
    ActiveSwitcherSortedByCdnPriorityInlinedSortedByClosure

/**
 * CDN priority: a higher-priority provider worth trying again first; then, in the API's order, the providers
 * that reach the minimum bandwidth (or are unmeasured, or are the next one worth trying); the rest last.
 */
internal class ActiveSwitcherSortedByCdnPriorityInlinedSortedByDescendingClosure(
    private val lastPreviousProviderThatCanBeUsed: Provider?,
    private val firstNextProviderThatCanBeUsed: Provider?,
    private val settings: Settings
) : Comparator<Provider> {
    private fun key(provider: Provider) = when {
        provider == lastPreviousProviderThatCanBeUsed -> 2
        provider == firstNextProviderThatCanBeUsed -> 1
        (provider.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE) >= settings.minimumBandwidthBitsPerSecond -> 1
        else -> 0
    }

    override fun compare(a: Provider, b: Provider): Int = compareValues(key(b), key(a))
}
