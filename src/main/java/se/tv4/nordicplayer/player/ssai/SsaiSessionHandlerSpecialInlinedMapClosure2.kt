package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.video.SsaiStreamInfo

/**
 * A [Flow] implementation that emits whether an [SsaiStreamInfo] is present.
 */
class SsaiSessionHandlerSpecialInlinedMapClosure2(private val upstream: Flow<SsaiStreamInfo?>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every upstream value is emitted, so repeated equal booleans are not filtered out here.
        upstream.collect { value -> collector.emit(value != null) }
    }
}
