/*
 * Groups the ads of one break with the break's own time window and tracking events.
 */
package se.tv4.nordicplayer.ads.prism.data

import kotlin.time.Duration
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEvent

public data class PrismAdBreak(
  val start: Duration,
  val end: Duration,
  val ads: List<PrismAd>,
  val trackingEvents: List<VastTrackingEvent>,
) {
  /**
   * Computed from end minus start; equals and hashCode ignore it.
   */
  val duration: Duration = end - start
}
