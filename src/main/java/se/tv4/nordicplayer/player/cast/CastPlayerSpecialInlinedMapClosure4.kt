/*
 * Views a progress flow as its millisecond offsets: each collect runs the source through
 * CastPlayerMap4Collector, one Long per update.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.cc3.dto.cc3.VideoProgress

class CastPlayerSpecialInlinedMapClosure4(private val flow: Flow<VideoProgress>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(CastPlayerMap4Collector<VideoProgress>(collector))
    }
}
