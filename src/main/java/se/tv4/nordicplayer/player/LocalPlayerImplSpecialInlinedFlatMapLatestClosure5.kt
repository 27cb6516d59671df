package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider

class LocalPlayerImplSpecialInlinedFlatMapLatestClosure5 :
    suspend (FlowCollector<RecoverableError>, AdsProvider?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<RecoverableError>, adsProvider: AdsProvider?) {
        collector.emitAll(adsProvider?.recoverableError ?: MutableSharedFlow())
    }
}
