package se.tv4.nordicplayer.video

/**
 * Represents all media breakpoint types supported.
 */
enum class MediaBreakpointType {
    AD,
    END_CREDITS,
}
