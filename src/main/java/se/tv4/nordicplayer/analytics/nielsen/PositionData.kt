/*
 * Pairs a playhead position with whether it falls inside an ad.
 */
package se.tv4.nordicplayer.analytics.nielsen

data class PositionData(
    val position: Long,
    val isAd: Boolean
)
