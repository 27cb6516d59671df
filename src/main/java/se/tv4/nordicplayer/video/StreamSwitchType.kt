package se.tv4.nordicplayer.video

/**
 * The reason/origin of a stream switch.
 *
 * It is important to know why the switch is happening since you want different behavior
 * when the player is switching to the origin stream from an ad stream.
 */
enum class StreamSwitchType {
    /**
     * When starting playback
     */
    START,

    /**
     * Switch to live stream, e.g. when moving into live edge
     */
    LIVE,

    /**
     * Switch to origin stream when switching from an ad stream
     */
    ORIGIN,
}
