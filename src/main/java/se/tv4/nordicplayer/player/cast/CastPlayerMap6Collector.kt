/*
 * Turns each capabilities value into an ad-skip flag for the downstream collector, one Boolean per
 * input.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.VideoPlaybackCapabilities

class CastPlayerMap6Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<VideoPlaybackCapabilities?> {
    override suspend fun emit(value: VideoPlaybackCapabilities?) {
        // Only an explicit false blocks skipping; a null capabilities value falls to else and
        // yields true.
        val canSkipAds = when (value?.canSkipAds) {
            false -> false
            else -> true
        }
        collector.emit(canSkipAds)
    }
}
