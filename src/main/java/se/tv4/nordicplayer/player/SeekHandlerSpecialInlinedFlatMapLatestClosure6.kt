package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

/**
 * Emits the ad immunity remaining from the given handler, or `null` when there is no handler.
 */
internal class SeekHandlerSpecialInlinedFlatMapLatestClosure6 :
    suspend (FlowCollector<Long?>, SsaiSessionHandler?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Long?>, handler: SsaiSessionHandler?) {
        // With no handler, a single null is emitted; collecting a StateFlow never completes, so
        // this suspends until cancelled.
        collector.emitAll(handler?.adImmunityRemainingMs ?: MutableStateFlow(null))
    }
}
