/*
 * Carries the ad breaks, the index of one break and an event type for break-level tracking.
 */
package se.tv4.nordicplayer.ads.vmap

import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.video.AdBreakIndex

data class PrismAdGroupTrackingEvent(
    val adBreaks: List<PrismAdBreak>,
    val adBreakIndex: AdBreakIndex,
    val type: VastTrackingEventType,
)
