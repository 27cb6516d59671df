/*
 * Picks which stream-info-availability flow to relay from an optional session handler,
 * substituting a constant false flow when none applies.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

// The handler's stream info availability is only used for live streams; otherwise false.
internal class SeekHandlerSpecialInlinedFlatMapLatestClosure3 :
    suspend (FlowCollector<Boolean?>, SsaiSessionHandler?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<Boolean?>, handler: SsaiSessionHandler?) {
        if (handler == null) {
            collector.emitAll(MutableStateFlow<Boolean?>(false))
        } else {
            // takeIf returns null for non-live sessions, so both that case and a missing flow fall
            // back to false.
            val gated = handler.isStreamInfoAvailable?.takeIf { handler.isLive }
                ?: MutableStateFlow(false)
            collector.emitAll(gated)
        }
    }
}
