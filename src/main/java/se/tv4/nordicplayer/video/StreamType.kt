package se.tv4.nordicplayer.video

/**
 * Represents the media stream type.
 */
enum class StreamType {
    DASH,
    HLS,
}
