package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SsaiStreamInfo

/**
 * A [Flow] implementation that maps each [SsaiStreamInfo] from an upstream flow
 * to its [SeekHandlerAdBreak]s, or null when there is no stream info.
 */
class SsaiSessionHandlerSpecialInlinedMapClosure(
    private val upstream: Flow<SsaiStreamInfo?>
) : Flow<List<SeekHandlerAdBreak>?> {
    override suspend fun collect(collector: FlowCollector<List<SeekHandlerAdBreak>?>) {
        // Null stream info is emitted as null, not an empty list; each upstream value yields
        // exactly one emission.
        upstream.collect { value -> collector.emit(value?.adBreaks) }
    }
}
