/*
 * Points to one ad by break index and by ad index within that break, plus the event type to track.
 */
package se.tv4.nordicplayer.ads.vmap

import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex

data class PrismAdTrackingEvent(
    val adBreaks: List<PrismAdBreak>,
    val adBreakIndex: AdBreakIndex,
    val adIndex: AdIndex,
    val type: VastTrackingEventType,
)
