package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.player.ssai.LiveSeekResult
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

// Forwards the handler's requested seeks, or a single null when there is no handler.
internal class SeekHandlerGetRequestedSeekInlinedFlatMapLatestClosure :
    suspend (FlowCollector<LiveSeekResult?>, SsaiSessionHandler?) -> Unit {

    /**
     * The fallback state flow emits its single null and then never completes, so this collection
     * ends only when cancelled.
     */
    override suspend fun invoke(collector: FlowCollector<LiveSeekResult?>, handler: SsaiSessionHandler?) {
        collector.emitAll(handler?.requestedSeek ?: MutableStateFlow(null))
    }
}
