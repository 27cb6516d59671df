/*
 * Relays every playback action from an optional SSAI session handler into the given collector, for
 * as long as the handler's flow keeps being collected.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

// Without a handler an empty shared flow is used, which never emits.
internal class SeekHandlerSpecialInlinedFlatMapLatestClosure :
    suspend (FlowCollector<PlaybackAction>, SsaiSessionHandler?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<PlaybackAction>, handler: SsaiSessionHandler?) {
        // Collecting a shared flow never completes, so with a null handler this call suspends
        // until its coroutine is cancelled.
        collector.emitAll(handler?.playbackAction ?: MutableSharedFlow<PlaybackAction>())
    }
}
