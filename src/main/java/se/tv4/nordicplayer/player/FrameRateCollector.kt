/*
 * Passes each playback format's frame rate on to the wrapped collector, and passes null when the
 * format itself is null.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector

internal class FrameRateCollector(
    private val collector: FlowCollector<Float?>,
) : FlowCollector<PlaybackFormat?> {
    override suspend fun emit(value: PlaybackFormat?) = collector.emit(value?.frameRate)
}
