package se.tv4.nordicplayer.player.cast

import se.tv4.nordicplayer.ads.AdBreakMarker

internal class CastPlayerUpcomingAdBreaksClosure : suspend (List<AdBreakMarker>, Boolean) -> List<AdBreakMarker> {
    override suspend fun invoke(adBreakMarkers: List<AdBreakMarker>, isLive: Boolean): List<AdBreakMarker> {
        // Live lists are returned as given; for any other content every marker is rebuilt, and an
        // empty list stays empty.
        if (isLive) return adBreakMarkers
        // Keep each marker's position and clear its second property
        return adBreakMarkers.map { it.copy(it.component1(), null) }
    }
}
