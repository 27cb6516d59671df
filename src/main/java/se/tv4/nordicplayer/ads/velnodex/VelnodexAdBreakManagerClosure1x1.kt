/*
 * Routes player state changes to the ad break manager. BUFFERING runs checkAdBufferingStarted,
 * PLAYING runs checkAdBufferingEnded, and every other state is ignored.
 */
package se.tv4.nordicplayer.ads.velnodex

import se.tv4.nordicplayer.state.PlaybackState

internal class VelnodexAdBreakManagerClosure1x1(
    private val manager: VelnodexAdBreakManager,
) : suspend (PlaybackState) -> Unit {
    override suspend fun invoke(state: PlaybackState) {
        when (state) {
            PlaybackState.BUFFERING -> manager.checkAdBufferingStarted()
            PlaybackState.PLAYING -> manager.checkAdBufferingEnded()
            else -> Unit
        }
    }
}
