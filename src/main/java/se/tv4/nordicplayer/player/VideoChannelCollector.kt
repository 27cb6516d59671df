/*
 * Passes each played video's typeIsChannel result on to the wrapped collector, and passes null
 * when there is no video.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.typeIsChannel

internal class VideoChannelCollector(
    private val collector: FlowCollector<Boolean?>,
) : FlowCollector<PlayVideo?> {
    override suspend fun emit(value: PlayVideo?) {
        collector.emit(value?.typeIsChannel())
    }
}
