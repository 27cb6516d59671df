/*
 * Ad break start time in milliseconds, with a nullable duration.
 */
package se.tv4.nordicplayer.ads

data class UpcomingAdBreak(
    val startTimeMs: Long,
    val durationMs: Long?,
)
