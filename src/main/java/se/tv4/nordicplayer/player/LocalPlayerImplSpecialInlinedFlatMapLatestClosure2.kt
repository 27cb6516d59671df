/*
 * Forwards the ads provider's raw ad events to the collector, or nothing when there is no
 * provider.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.RawAdEvent

internal class LocalPlayerImplSpecialInlinedFlatMapLatestClosure2 :
    suspend (FlowCollector<RawAdEvent>, AdsProvider?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<RawAdEvent>, adsProvider: AdsProvider?) {
        // With no provider, emptyFlow completes at once without emitting, unlike the state flow
        // fallbacks used elsewhere.
        collector.emitAll(adsProvider?.rawAdEvents ?: emptyFlow())
    }
}
