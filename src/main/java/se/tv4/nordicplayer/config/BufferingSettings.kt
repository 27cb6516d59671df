/*
 * Holds four buffering durations; the defaults set minimum and maximum equal, at 50,000 each.
 */
package se.tv4.nordicplayer.config

data class BufferingSettings(
    val minBufferDurationMs: Int = 50_000,
    val maxBufferDurationMs: Int = 50_000,
    val startPlaybackAfterBufferMs: Int = 1_000,
    val startPlaybackAfterRebufferMs: Int = 2_000,
)
