/*
 * Presents playback epochs as nullable live stream positions; each collect call collects the
 * source afresh through LiveStreamPositionCollector.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.player.PlaybackEpoch

internal class LiveStreamPositionFlow(private val flow: Flow<PlaybackEpoch>) : Flow<StreamPosition.Live?> {
    override suspend fun collect(collector: FlowCollector<StreamPosition.Live?>) {
        flow.collect(LiveStreamPositionCollector(collector))
    }
}
