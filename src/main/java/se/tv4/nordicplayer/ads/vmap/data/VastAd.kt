package se.tv4.nordicplayer.ads.vmap.data

import se.tv4.nordicplayer.ads.AdSource
import se.tv4.nordicplayer.ads.AdType

/**
 * Represents a single VAST Ad.
 */
data class VastAd(
    val id: String,
    val title: String?,
    val durationMs: Long?,
    val trackingEvents: List<VastTrackingEvent>,
    val mediaFiles: List<VastMediaFile>,
    val clickThroughUrl: String?,
    val adType: AdType,
    val adSource: AdSource,
    val campaignId: String?,
    val universalAdId: String?,
)
