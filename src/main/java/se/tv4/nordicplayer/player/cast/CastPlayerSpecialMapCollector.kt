package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.cc3.dto.cc3.PlaybackState
import se.tv4.nordicplayer.state.PlaybackState as PlayerPlaybackState

/**
 * Maps each receiver playback state before passing it on.
 */
class CastPlayerSpecialMapCollector<T>(
    private val collector: FlowCollector<PlayerPlaybackState>,
) : FlowCollector<PlaybackState> {

    override suspend fun emit(value: PlaybackState) {
        val mappedValue = when (value) {
            // Only PLAYING is carried over; every other receiver state counts as uninitialised.
            PlaybackState.PLAYING -> PlayerPlaybackState.PLAYING
            else -> PlayerPlaybackState.UNINITIALISED
        }
        // Emitting suspends until the downstream collector has handled the value, so a slow
        // collector also slows the receiver flow.
        collector.emit(mappedValue)
    }
}
