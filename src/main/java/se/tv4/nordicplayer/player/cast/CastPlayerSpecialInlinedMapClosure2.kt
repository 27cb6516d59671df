/*
 * Views a progress flow as Booleans: each collect runs the source through CastPlayerMap2Collector,
 * which emits true for live video below 60000 ms.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.cc3.dto.cc3.VideoProgress

class CastPlayerSpecialInlinedMapClosure2(private val flow: Flow<VideoProgress>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(CastPlayerMap2Collector<VideoProgress>(collector))
    }
}
