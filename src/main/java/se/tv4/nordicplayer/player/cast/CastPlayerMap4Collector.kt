/*
 * Passes each progress update's millisecond offset downstream unchanged, one Long per update,
 * discarding its other fields.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.cc3.dto.cc3.VideoProgress

class CastPlayerMap4Collector<T>(private val collector: FlowCollector<Long>) : FlowCollector<VideoProgress> {
    override suspend fun emit(value: VideoProgress) {
        collector.emit(value.offsetMs)
    }
}
