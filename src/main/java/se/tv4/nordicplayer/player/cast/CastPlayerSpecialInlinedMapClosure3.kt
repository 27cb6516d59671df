/*
 * Views a flow of optional videos as marker lists: each collect runs the source through
 * CastPlayerMap3Collector, so a null video yields an empty list.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.SkippableMarker

class CastPlayerSpecialInlinedMapClosure3(private val flow: Flow<PlayVideo?>) : Flow<List<SkippableMarker>> {
    override suspend fun collect(collector: FlowCollector<List<SkippableMarker>>) {
        flow.collect(CastPlayerMap3Collector<PlayVideo?>(collector))
    }
}
