/*
 * A flow that maps each upstream ongoing-ad state to a (break index, creative index) pair, or to
 * null, by wrapping the downstream collector in AdReferenceMapCollector.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex

public class PrismAdsProviderInvokeSuspendInlinedMapClosure4x1(private val upstream: Flow<InternalAdState.OngoingAd?>) : Flow<Pair<AdBreakIndex, AdIndex>?> {
    override suspend fun collect(collector: FlowCollector<Pair<AdBreakIndex, AdIndex>?>) {
        // Every collect call starts its own collection of upstream, and values are passed on in
        // the order they arrive.
        upstream.collect(AdReferenceMapCollector(collector))
    }
}
