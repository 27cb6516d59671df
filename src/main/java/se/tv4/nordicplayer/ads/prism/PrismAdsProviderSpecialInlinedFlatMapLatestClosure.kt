package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Picks the stream position source: the playback epoch for live streams (a poller exists),
 * otherwise the raw player position for VOD.
 */
internal class PrismAdsProviderSpecialInlinedFlatMapLatestClosure(
    private val provider: PrismAdsProvider,
) : suspend (FlowCollector<StreamPosition?>, PrismLiveAdBreakPoller?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<StreamPosition?>,
        adBreakPoller: PrismLiveAdBreakPoller?,
    ) {
        // A non-null poller marks a live stream. Live positions need the playback epoch's start
        // time, and VOD positions use only the raw player position.
        if (adBreakPoller != null) {
            // emitAll suspends for as long as the chosen position flow keeps emitting.
            collector.emitAll(LiveStreamPositionFlow(provider.player.playbackEpoch))
        } else {
            collector.emitAll(VodStreamPositionFlow(provider.player.rawExoplayerPosition))
        }
    }
}
