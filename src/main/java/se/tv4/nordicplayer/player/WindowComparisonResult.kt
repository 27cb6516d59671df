package se.tv4.nordicplayer.player

/**
 * Where a position lies relative to the live stream's seekable window.
 */
enum class WindowComparisonResult {
    BEFORE,
    INSIDE,
    AFTER,
}
