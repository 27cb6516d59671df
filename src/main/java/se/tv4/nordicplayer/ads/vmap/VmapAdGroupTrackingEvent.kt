/*
 * Module-internal counterpart of the break-level tracking event, holding VmapAdBreak entries
 * instead of PrismAdBreak ones.
 */
package se.tv4.nordicplayer.ads.vmap

import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.ads.vmap.data.VmapAdBreak
import se.tv4.nordicplayer.video.AdBreakIndex

internal data class VmapAdGroupTrackingEvent(
    val adBreaks: List<VmapAdBreak>,
    val adBreakIndex: AdBreakIndex,
    val type: VastTrackingEventType,
)
