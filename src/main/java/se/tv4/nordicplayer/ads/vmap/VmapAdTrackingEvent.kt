/*
 * Pairs a VAST tracking event type with the ad break list and the break and ad indices it
 * concerns.
 */
package se.tv4.nordicplayer.ads.vmap

import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.ads.vmap.data.VmapAdBreak
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex

internal data class VmapAdTrackingEvent(
    val adBreaks: List<VmapAdBreak>,
    val adBreakIndex: AdBreakIndex,
    val adIndex: AdIndex,
    val type: VastTrackingEventType,
)
