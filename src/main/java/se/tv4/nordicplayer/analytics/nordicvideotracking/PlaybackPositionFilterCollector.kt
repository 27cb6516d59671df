/*
 * Collector wrapper that passes a value downstream only when its playbackState equals the state
 * fixed at construction. Other updates are silently dropped.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.PlaybackState

class PlaybackPositionFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val state: PlaybackState,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A value that is not a PlaybackPositionUpdate makes this cast throw ClassCastException.
        value as PlaybackPositionUpdate

        if (value.playbackState == state) {
            collector.emit(value)
        }
    }
}
