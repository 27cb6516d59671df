/*
 * Exposes a stream info flow's live start epoch as a cold flow; each collection collects the
 * upstream again through a StartTimeEpochCollector.
 */
package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.SsaiStreamInfo

public class StartTimeEpochFlow(private val upstream: Flow<SsaiStreamInfo?>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(StartTimeEpochCollector(collector))
    }
}
