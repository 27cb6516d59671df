/*
 * Passes each playback state's isOngoing flag to the wrapped collector, and suspends until that
 * collector has taken it.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.PlaybackState

internal class PlaybackOngoingCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        collector.emit(value.isOngoing)
    }
}
