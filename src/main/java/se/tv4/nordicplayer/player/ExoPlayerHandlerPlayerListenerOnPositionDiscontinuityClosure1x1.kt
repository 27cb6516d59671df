/*
 * Emits a Seek action carrying the content position of the position reached after a seek
 * discontinuity, once initial buffering has completed.
 */
package se.tv4.nordicplayer.player

import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.state.PlaybackAction

internal class ExoPlayerHandlerPlayerListenerOnPositionDiscontinuityClosure1x1(
    private val handler: ExoPlayerHandler,
    private val newPosition: Player.PositionInfo
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler._playbackAction.emit(
            PlaybackAction.Seek(newPosition.contentPositionMs),
        )
    }
}
