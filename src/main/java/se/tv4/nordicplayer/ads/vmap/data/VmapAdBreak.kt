package se.tv4.nordicplayer.ads.vmap.data

/**
 * An ad break from a VMAP response.
 *
 * @param startTimeMs The start time of the ad break in milliseconds
 * @param ads The list of ads in this break
 * @param trackingEvents Tracking events of the ad break
 */
internal data class VmapAdBreak(
    val startTimeMs: Long,
    val ads: List<VastAd>,
    val trackingEvents: List<VastTrackingEvent>,
)
