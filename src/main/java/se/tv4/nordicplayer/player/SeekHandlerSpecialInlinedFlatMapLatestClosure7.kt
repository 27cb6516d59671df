/*
 * Emits a handler's upcoming ad break markers into a collector when the handler is live. In every
 * other case it emits an empty list instead.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler

/**
 * Emits the upcoming ad breaks of a live handler, or an empty list otherwise.
 */
internal class SeekHandlerSpecialInlinedFlatMapLatestClosure7 :
    suspend (FlowCollector<List<InternalAdBreakMarker>>, SsaiSessionHandler?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<List<InternalAdBreakMarker>>,
        handler: SsaiSessionHandler?
    ) {
        collector.emitAll(
            if (handler != null) {
                // takeIf yields null for a non-live handler. So a non-live handler and a missing
                // upcomingAdBreaks flow both fall back to an empty list.
                handler.upcomingAdBreaks?.takeIf { handler.isLive } ?: MutableStateFlow(emptyList())
            } else {
                // Collecting a StateFlow never completes, so this call stays suspended until it is
                // cancelled.
                MutableStateFlow(emptyList())
            }
        )
    }
}
