/*
 * Runs only from the READY state. The first time playWhenReady is true it marks initial buffering
 * complete and emits InitialBufferingComplete once; later calls and false values do nothing.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.state.PlaybackAction

internal class ExoPlayerHandlerPlayerListenerOnPlayWhenReadyChangedClosure1x1(
    private val playWhenReady: Boolean,
    private val handler: ExoPlayerHandler,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (playWhenReady) {
            if (!handler.initialBufferingCompleted) {
                handler.initialBufferingCompleted = true
                handler._playbackAction.emit(PlaybackAction.InitialBufferingComplete)
            }
        }
    }
}
