package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

// Forwards the handler's ended state, or null when there is no handler.
internal class SeekHandlerSpecialInlinedFlatMapLatestClosure4 :
    suspend (FlowCollector<Boolean?>, SsaiSessionHandler?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Boolean?>, handler: SsaiSessionHandler?) {
        // Null here means there is no handler. The fallback emits it once and then suspends until
        // the collection is cancelled.
        collector.emitAll(handler?.isEnded ?: MutableStateFlow<Boolean?>(null))
    }
}
