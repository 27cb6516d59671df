package se.tv4.nordicplayer.video

import se.tv4.nordicplayer.player.SeekPoint

/**
 * ORIGIN has no seek point, so callers must handle a null seekPoint.
 */
enum class LiveStreamVariant(val seekPoint: SeekPoint?) {
    /** Beginning of stream */
    START(SeekPoint.START),

    /** Live edge */
    LIVE(SeekPoint.LIVE),

    /** Origin of stream */
    ORIGIN(null),
}
