package se.tv4.nordicplayer.player

/**
 * Predefined seek points.
 */
enum class SeekPoint {
    /**
     * Seek to the start of the content.
     */
    START,

    /**
     * Seek to live edge.
     */
    LIVE
}
