package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SsaiStreamInfo

/**
 * Converts the ad breaks of each [SsaiStreamInfo] to [InternalAdBreakMarker]s,
 * emitting an empty list when there are none.
 */
class AdBreakMarkerCollector(
    private val downstream: FlowCollector<List<InternalAdBreakMarker>>
) : FlowCollector<SsaiStreamInfo?> {
    /**
     * Null stream info and missing ad breaks both become an empty list, so every upstream value
     * still produces one downstream emission.
     */
    override suspend fun emit(value: SsaiStreamInfo?) {
        val markers = value?.adBreaks?.map {
            InternalAdBreakMarker(
                RawTime(it.start),
                RawTime(it.duration)
            )
        }.orEmpty()
        downstream.emit(markers)
    }
}
