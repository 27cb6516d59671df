package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider

class LocalPlayerImplSpecialInlinedFlatMapLatestClosure :
    suspend (FlowCollector<AdBreakInfo?>, AdsProvider?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<AdBreakInfo?>, adsProvider: AdsProvider?) {
        collector.emitAll(adsProvider?.seekHandlerAdBreaks ?: MutableStateFlow(null))
    }
}
