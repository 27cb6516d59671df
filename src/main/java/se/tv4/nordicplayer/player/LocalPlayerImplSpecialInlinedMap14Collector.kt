/*
 * Turns each video value into its skippable markers. When the video or its playback is null, it
 * sends an empty list instead, so the downstream collector never receives null.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.SkippableMarker

public class LocalPlayerImplSpecialInlinedMap14Collector<T>(
    private val downstream: FlowCollector<List<SkippableMarker>>,
) : FlowCollector<PlayVideo?> {
    override suspend fun emit(value: PlayVideo?) {
        downstream.emit(value?.videoPlayback?.skippableMarkers ?: emptyList())
    }
}
