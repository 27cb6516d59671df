package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider

class LocalPlayerImplSpecialInlinedFlatMapLatestClosure3 :
    suspend (FlowCollector<Int?>, AdsProvider?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Int?>, adsProvider: AdsProvider?) {
        collector.emitAll(adsProvider?.adImmunityRemainingMs ?: MutableStateFlow(null))
    }
}
