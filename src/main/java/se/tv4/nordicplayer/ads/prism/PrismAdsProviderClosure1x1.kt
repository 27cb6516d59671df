/*
 * Keeps at most one live ad break poller on the provider by tearing down the current one before
 * installing a replacement built from the incoming config.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector

/** Replaces the live ad break poller whenever a new poller config arrives. */
internal class PrismAdsProviderClosure1x1(private val provider: PrismAdsProvider) : FlowCollector<PrismLivePollerConfig?> {
    override suspend fun emit(value: PrismLivePollerConfig?) {
        val currentValue = provider.livePoller.value
        // The old poller is destroyed for every incoming value, including null, so a null config
        // stops live polling without starting a new poller.
        currentValue?.destroy()
        if (value != null) {
            provider.livePoller.value =
                PrismLiveAdBreakPoller(
                    provider.lifecycle,
                    value,
                    provider.prismLoaderService
                )
        }
    }
}
