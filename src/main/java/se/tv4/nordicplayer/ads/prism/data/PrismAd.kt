/*
 * Holds one ad's time window, optional identifiers and title, tracking events and click-through
 * link, plus its type and source.
 */
package se.tv4.nordicplayer.ads.prism.data

import android.net.Uri
import kotlin.time.Duration
import se.tv4.nordicplayer.ads.AdSource
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEvent

public data class PrismAd(
    val start: Duration,
    val end: Duration,
    val universalAdId: String?,
    val campaignId: String?,
    val title: String?,
    val trackingEvents: List<VastTrackingEvent>,
    val clickThroughUri: Uri?,
    val adType: AdType,
    val adSource: AdSource,
) {
    /**
     * Fixed at construction, e.g. start 10s and end 25s give 15s; as a body property it is left
     * out of equals and hashCode.
     */
    val duration: Duration = end - start
}
