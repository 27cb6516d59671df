/*
 * Forwards the ads provider's seek handler ad breaks to the collector, or a single null when there
 * is no provider.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.video.SeekHandlerAdBreak

internal class LocalPlayerImplSpecialInlinedFlatMapLatestClosure :
    suspend (FlowCollector<List<SeekHandlerAdBreak>?>, AdsProvider?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<SeekHandlerAdBreak>?>, adsProvider: AdsProvider?) {
        // The fallback MutableStateFlow holds null and never completes, so emitAll emits null once
        // and then suspends instead of ending.
        collector.emitAll(adsProvider?.seekHandlerAdBreaks ?: MutableStateFlow(null))
    }
}
