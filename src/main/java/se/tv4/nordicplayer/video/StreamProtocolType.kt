package se.tv4.nordicplayer.video

/**
 * Adaptive streaming protocol of a stream; only DASH and HLS are represented.
 */
enum class StreamProtocolType {
    /**
     * MPEG-DASH
     */
    DASH,

    /**
     * HTTP Live Streaming
     */
    HLS,
}
