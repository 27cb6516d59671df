/*
 * Converts each incoming playback epoch into a live stream position for the downstream collector,
 * with exactly one emission per epoch.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.player.PlaybackEpoch

internal class LiveStreamPositionCollector(
    private val downstream: FlowCollector<StreamPosition.Live?>
) : FlowCollector<PlaybackEpoch> {
    override suspend fun emit(value: PlaybackEpoch) {
        // Yields null if the start time or the position is missing, and that null is still
        // forwarded rather than dropped.
        val streamPosition = value.startTime?.let { startTime ->
            value.position?.let { position ->
                StreamPosition.Live(position, startTime)
            }
        }
        downstream.emit(streamPosition)
    }
}
