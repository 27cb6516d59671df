/*
 * Turns each ongoing-ad state into an (ad break index, creative index) pair and passes it to the
 * wrapped collector, or passes null when there is no ad.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex

public class AdReferenceMapCollector(private val collector: FlowCollector<Pair<AdBreakIndex, AdIndex>?>) : FlowCollector<InternalAdState.OngoingAd?> {
    override suspend fun emit(value: InternalAdState.OngoingAd?) {
        val ongoingAd = value
        // Both indices come from the same ad, so the pair always names one creative within its own
        // break.
        collector.emit(ongoingAd?.ad?.let { (it.adBreak.index to it.creativeIndex) })
    }
}
