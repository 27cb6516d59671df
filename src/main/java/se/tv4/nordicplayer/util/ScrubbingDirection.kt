/*
 * Scrub direction; REWIND subtracts the scrubbed amount, FAST_FORWARD adds it.
 */
package se.tv4.nordicplayer.util

internal enum class ScrubbingDirection {
    REWIND,
    FAST_FORWARD
}
