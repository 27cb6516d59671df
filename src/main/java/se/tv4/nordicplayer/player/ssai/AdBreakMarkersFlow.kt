/*
 * Wraps a stream info flow as a cold flow of ad break marker lists: each collection collects the
 * upstream through an AdBreakMarkerCollector built around the downstream collector.
 */
package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.video.SsaiStreamInfo

public class AdBreakMarkersFlow(private val upstream: Flow<SsaiStreamInfo?>) : Flow<List<InternalAdBreakMarker>> {
    override suspend fun collect(collector: FlowCollector<List<InternalAdBreakMarker>>) {
        return upstream.collect(AdBreakMarkerCollector(collector))
    }
}
