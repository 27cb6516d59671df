package se.tv4.nordicplayer.video

/**
 * Represents a break point in a playing media section.
 */
data class MediaBreakpoint(
    val type: MediaBreakpointType,
    val startTimeMs: Long,
    val durationMs: Long,
)
