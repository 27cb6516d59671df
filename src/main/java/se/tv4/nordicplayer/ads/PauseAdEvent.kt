/*
 * Couples one pause ad with the kind of event that occurred.
 */
package se.tv4.nordicplayer.ads

data class PauseAdEvent(
    val type: PauseAdEventType,
    val ad: PauseAdData
)
