/*
 * Forwards the skippable markers of each incoming video downstream, so every emission is a list.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.SkippableMarker

class CastPlayerMap3Collector<T>(private val collector: FlowCollector<List<SkippableMarker>>) : FlowCollector<PlayVideo?> {
    override suspend fun emit(value: PlayVideo?) {
        // A null video or null playback sends an empty list, never null.
        val markers = value?.videoPlayback?.skippableMarkers ?: emptyList()
        collector.emit(markers)
    }
}
