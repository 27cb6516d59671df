/*
 * Builds one marker per upcoming ad break, placing each start by the break's own
 * relativeAdBreakStart against the current stream position.
 */
package se.tv4.nordicplayer.ads.prism

import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.video.RawTime

/**
 * Maps ad breaks to markers relative to the stream position; only live streams get an end time.
 */
internal class PrismAdsProviderUpcomingAdBreaksClosure :
    suspend (List<PrismAdBreak>, StreamPosition) -> List<InternalAdBreakMarker> {
    override suspend fun invoke(
        upcomingAdBreaks: List<PrismAdBreak>,
        streamPosition: StreamPosition,
    ): List<InternalAdBreakMarker> {
        // Order and count follow the input list, so an empty list gives no markers; the second
        // field takes the break duration for live positions and null for VOD.
        return upcomingAdBreaks.map { adBreak ->
            InternalAdBreakMarker(
                RawTime(adBreak.relativeAdBreakStart(streamPosition)),
                when (streamPosition) {
                    is StreamPosition.Live -> RawTime(adBreak.duration)
                    is StreamPosition.VOD -> null
                },
            )
        }
    }
}
