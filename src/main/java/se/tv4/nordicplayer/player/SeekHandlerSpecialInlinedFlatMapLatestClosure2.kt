package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

// Forwards the handler's seen ad break tags, or an empty set when there is no handler.
internal class SeekHandlerSpecialInlinedFlatMapLatestClosure2 :
    suspend (FlowCollector<Set<Long>>, SsaiSessionHandler?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Set<Long>>, handler: SsaiSessionHandler?) {
        // The fallback emits one empty set and then suspends until cancelled, so downstream gets
        // an initial value even without a handler.
        collector.emitAll(handler?.seenAdBreakTags ?: MutableStateFlow<Set<Long>>(emptySet()))
    }
}
