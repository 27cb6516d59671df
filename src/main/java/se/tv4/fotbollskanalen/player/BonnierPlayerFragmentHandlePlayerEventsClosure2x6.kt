/*
 * Tracks the player's playback state and keeps the fragment's isPlaying flag in step with it. It
 * hands end-of-program and close events to the fragment, while unlisted states leave the flag
 * unchanged.
 */
package se.tv4.fotbollskanalen.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import se.tv4.nordicplayer.state.PlaybackState

internal class BonnierPlayerFragmentHandlePlayerEventsClosure2x6(
    private val fragment: BonnierPlayerFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.player?.playbackState?.collectLatest { state ->
            when (state) {
                PlaybackState.PLAYING -> {
                    if(!fragment.isPlaying) {
                        fragment.isPlaying = true
                    }
                }
                PlaybackState.FINISHED -> {
                    // The flag is cleared before the fragment's handler runs, so the handler finds
                    // playback marked as stopped.
                    fragment.isPlaying = false
                    fragment.onProgramEnd()
                }
                PlaybackState.CLOSED -> {
                    fragment.isPlaying = false
                    fragment.onCloseClicked()
                }
                else -> {}
            }
        }
    }
}
