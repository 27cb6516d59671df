/*
 * Holds a numeric tag and whether it was seen; as a data class, equality compares both.
 */
package se.tv4.nordicplayer.player

internal data class NonInsertedVideoAd(
    val tag: Long,
    val isSeen: Boolean
)
