package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.cc3.dto.cc3.PlaybackState
import se.tv4.nordicplayer.state.PlaybackState as PlayerPlaybackState

/**
 * Maps the receiver's playback state flow to the player's playback state.
 */
class CastPlayerSpecialInlinedMapClosure(
    private val flow: Flow<PlaybackState>,
) : Flow<PlayerPlaybackState> {

    override suspend fun collect(collector: FlowCollector<PlayerPlaybackState>) {
        // Each collect collects the source flow anew, passing every value through the mapping
        // collector.
        flow.collect(CastPlayerSpecialMapCollector<PlaybackState>(collector))
    }
}
