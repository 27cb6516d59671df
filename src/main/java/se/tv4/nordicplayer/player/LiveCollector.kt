/*
 * Passes on whether each played video is live, and passes null when the video is null.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo

internal class LiveCollector(
    private val collector: FlowCollector<Boolean?>,
) : FlowCollector<PlayVideo?> {
    override suspend fun emit(value: PlayVideo?) {
        collector.emit(value?.videoPlayback?.video?.isLive)
    }
}
