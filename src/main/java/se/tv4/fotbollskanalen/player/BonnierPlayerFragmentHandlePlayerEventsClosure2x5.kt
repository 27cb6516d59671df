/*
 * Mirrors the player's playback actions onto the fragment's isPlaying flag, and asks for audio
 * focus only when playback resumes from a stopped state. Other actions are ignored.
 */
package se.tv4.fotbollskanalen.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import se.tv4.nordicplayer.state.PlaybackAction

internal class BonnierPlayerFragmentHandlePlayerEventsClosure2x5(
    private val fragment: BonnierPlayerFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.player?.playbackAction?.collectLatest { action ->
            when (action) {
                PlaybackAction.Resume -> {
                    // The guard means repeated Resume actions request audio focus only once, until
                    // a Pause clears the flag.
                    if (!fragment.isPlaying) {
                        fragment.isPlaying = true
                        fragment.requestAudioFocus()
                    }
                }
                PlaybackAction.Pause -> {
                    if(fragment.isPlaying) {
                        fragment.isPlaying = false
                    }
                }
                else -> {}
            }
        }
    }
}
