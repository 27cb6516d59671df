/*
 * A flow that maps each upstream ongoing-ad state to its ad break index by wrapping the downstream
 * collector in AdBreakIndexMapCollector.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.video.AdBreakIndex

public class PrismAdsProviderInvokeSuspendInlinedMapClosure3x1(private val upstream: Flow<InternalAdState.OngoingAd?>) : Flow<AdBreakIndex?> {
    override suspend fun collect(collector: FlowCollector<AdBreakIndex?>) {
        // Every collect call starts its own collection of upstream.
        upstream.collect(AdBreakIndexMapCollector(collector))
    }
}
