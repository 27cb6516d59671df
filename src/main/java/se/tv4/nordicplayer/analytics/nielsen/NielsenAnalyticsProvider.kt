package se.tv4.nordicplayer.analytics.nielsen

import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.AdsProviderName

internal fun Ad.shouldTrack() =
    adBreak.adsProviderName.isTrackable() && type.isTrackedAd()

private fun AdsProviderName.isTrackable() = this != AdsProviderName.INSTREAM
