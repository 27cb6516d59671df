/*
 * Exposes the ended flag of a stream info flow as a cold flow; each collection collects the
 * upstream again through an EndedCollector.
 */
package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.SsaiStreamInfo

public class EndedFlow(private val upstream: Flow<SsaiStreamInfo?>) : Flow<Boolean?> {
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        upstream.collect(EndedCollector(collector))
    }
}
