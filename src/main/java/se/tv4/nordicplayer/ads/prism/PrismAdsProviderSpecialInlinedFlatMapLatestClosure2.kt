package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak

/**
 * Emits the live poller's ad breaks when available, falling back to the VOD ad breaks.
 */
internal class PrismAdsProviderSpecialInlinedFlatMapLatestClosure2(
    private val provider: PrismAdsProvider,
) : suspend (FlowCollector<List<PrismAdBreak>>, PrismLiveAdBreakPoller?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<PrismAdBreak>>,
        adBreakPoller: PrismLiveAdBreakPoller?,
    ) {
        // Live ad breaks replace the VOD list instead of merging with it. With no poller, the VOD
        // breaks are used.
        val flow = adBreakPoller?.adBreaks ?: provider.vodAdBreaks
        collector.emitAll(flow)
    }
}
