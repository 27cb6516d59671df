/*
 * Pairs an ad with a millisecond position as a plain data value.
 */
package se.tv4.nordicplayer.ads

data class AdState(
    val ad: Ad,
    val adPositionMs: Long,
)
