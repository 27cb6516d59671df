/*
 * Records whether a buffered span is an ad, with start and end timestamps in milliseconds.
 */
package se.tv4.nordicplayer.player

internal data class BufferTime(
    val isAd: Boolean,
    val startTimestampMs: Long,
    @Suppress("unused") val endTimestampMs: Long
)
