package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

// Forwards the handler's non-inserted video ad, or null when there is no handler.
internal class SeekHandlerSpecialInlinedFlatMapLatestClosure5 :
    suspend (FlowCollector<NonInsertedVideoAd?>, SsaiSessionHandler?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<NonInsertedVideoAd?>, handler: SsaiSessionHandler?) {
        // The null fallback is emitted once, and then collection suspends without completing, so
        // downstream waits until this collection is cancelled.
        collector.emitAll(handler?.nonInsertedVideoAd ?: MutableStateFlow<NonInsertedVideoAd?>(null))
    }
}
