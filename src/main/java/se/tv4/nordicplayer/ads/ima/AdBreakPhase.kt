/*
 * Tracks whether none, one or two bumpers have been encountered.
 */
package se.tv4.nordicplayer.ads.ima

internal enum class AdBreakPhase {
    NO_BUMPER,
    FIRST_BUMPER_ENCOUNTERED,
    SECOND_BUMPER_ENCOUNTERED,
}
