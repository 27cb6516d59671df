/*
 * Turns each capabilities value into a pause flag for the downstream collector, one Boolean per
 * input.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.VideoPlaybackCapabilities

class CastPlayerMap5Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<VideoPlaybackCapabilities?> {
    override suspend fun emit(value: VideoPlaybackCapabilities?) {
        // Only an explicit false disables pausing; a null capabilities value falls to else and
        // yields true.
        val canPause = when (value?.canPause) {
            false -> false
            else -> true
        }
        collector.emit(canPause)
    }
}
