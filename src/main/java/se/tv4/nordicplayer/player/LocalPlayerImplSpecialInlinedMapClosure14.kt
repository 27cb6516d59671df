/*
 * Exposes a nullable video flow as a flow of skippable-marker lists. Each collect call runs
 * upstream.collect with LocalPlayerImplSpecialInlinedMap14Collector, which turns a null video into
 * an empty list.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.SkippableMarker

public class LocalPlayerImplSpecialInlinedMapClosure14(
    private val upstream: Flow<PlayVideo?>,
) : Flow<List<SkippableMarker>> {
    override suspend fun collect(collector: FlowCollector<List<SkippableMarker>>) {
        upstream.collect(LocalPlayerImplSpecialInlinedMap14Collector<Any?>(collector))
    }
}
