package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.PlaybackState

/**
 * Wraps a downstream [FlowCollector] and forwards only [PlaybackState.FINISHED] values.
 * All other values are silently dropped.
 */
public class BackgroundedFinishedCollector(
    private val downstream: FlowCollector<PlaybackState>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // Each FINISHED value is forwarded, duplicates included. Other states return at once
        // without reaching downstream.
        if (value == PlaybackState.FINISHED) downstream.emit(value)
    }
}
