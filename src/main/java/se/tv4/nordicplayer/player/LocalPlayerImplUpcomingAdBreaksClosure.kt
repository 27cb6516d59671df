/*
 * Chooses which list of internal ad-break markers to publish and converts each marker to a public
 * AdBreakMarker in content time. The second list wins when it has entries; otherwise the first is
 * used, and two empty lists give an empty result.
 */
package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.video.ContentTime

internal class LocalPlayerImplUpcomingAdBreaksClosure :
    suspend (List<InternalAdBreakMarker>, List<InternalAdBreakMarker>, AdsProvider?) -> List<AdBreakMarker> {
    override suspend fun invoke(
        list1: List<InternalAdBreakMarker>,
        list2: List<InternalAdBreakMarker>,
        adsProvider: AdsProvider?,
    ): List<AdBreakMarker> {
        // The second list is used when it has entries, otherwise the first one
        var markers: List<InternalAdBreakMarker>? = list2
        if (markers?.isEmpty() == true) {
            markers = null
        }
        if (markers == null) {
            markers = list1
            if (markers.isEmpty()) {
                markers = null
            }
            if (markers == null) {
                markers = emptyList()
            }
        }

        // Start times go through the ads provider's raw-to-content mapping and fall back to the
        // raw value; durations are copied as content time without mapping. Example: with no
        // provider, a raw start of 600 s gives a content start of 600 s.
        return markers.map { marker: InternalAdBreakMarker ->
            AdBreakMarker(
                startTime = adsProvider?.getContentTimeFromRawTime(
                    marker.startTime
                ) ?: ContentTime(marker.startTime.value),
                duration = marker.duration?.let { ContentTime(it.value) },
            )
        }
    }
}
