/*
 * Runs on each repeat transition: it bumps the loop index by reading and then writing it, then
 * emits VideoLoop on the handler's action flow.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.state.PlaybackAction

internal class ExoPlayerHandlerPlayerListenerOnMediaItemTransitionClosure1x1(
    private val handler: ExoPlayerHandler
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler._videoLoopIndex.value = handler._videoLoopIndex.value + 1
        handler._playbackAction.emit(PlaybackAction.VideoLoop)
    }
}
