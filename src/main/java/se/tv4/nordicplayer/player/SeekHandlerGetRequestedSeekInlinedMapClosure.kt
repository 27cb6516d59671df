package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.player.ssai.LiveSeekResult

/**
 * Wraps a [Flow]<[LiveSeekResult?]> into a [Flow]<[SeekResult?]>.
 * Conversion is performed on collect; null values are passed through as null.
 */
internal class SeekHandlerGetRequestedSeekInlinedMapClosure(
    private val source: Flow<LiveSeekResult?>,
) : Flow<SeekResult?> {

    override suspend fun collect(collector: FlowCollector<SeekResult?>) {
        // Each value is converted and emitted in arrival order, and emit suspends the source until
        // the downstream collector has handled it.
        source.collect { live ->
            collector.emit(live?.toSeekResult())
        }
    }
}
