/*
 * Pairs one kind of tracking event with the URL to call for it.
 */
package se.tv4.nordicplayer.ads.vmap.data

data class VastTrackingEvent(
    val type: VastTrackingEventType,
    val url: String,
)
