/*
 * Sends the new surface width and height as a SurfaceSizeChanged action on the handler's action
 * flow, from a coroutine because emit suspends.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.state.PlaybackAction

internal class ExoPlayerHandlerPlayerListenerOnSurfaceSizeChangedClosure1x1(
    private val handler: ExoPlayerHandler,
    private val width: Int,
    private val height: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler._playbackAction.emit(
            PlaybackAction.SurfaceSizeChanged(
                width,
                height,
            ),
        )
    }
}
