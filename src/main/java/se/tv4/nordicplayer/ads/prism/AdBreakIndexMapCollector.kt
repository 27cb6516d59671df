/*
 * Adapts a collector of ad break indices so it can receive ongoing-ad states.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.video.AdBreakIndex

public class AdBreakIndexMapCollector(private val collector: FlowCollector<AdBreakIndex?>) : FlowCollector<InternalAdState.OngoingAd?> {
    override suspend fun emit(value: InternalAdState.OngoingAd?) {
        // A null state, or one with no ad, is forwarded as null, which tells downstream that no
        // break is playing.
        collector.emit(value?.ad?.adBreak?.index)
    }
}
