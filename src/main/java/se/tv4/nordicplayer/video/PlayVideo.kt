/*
 * Pairs a video playback with its options and splits live video into stitched and unstitched
 * cases.
 */
package se.tv4.nordicplayer.video

data class PlayVideo(
    val videoPlayback: VideoPlayback,
    val playbackOptions: PlaybackOptions,
) {

    val isStitchedLive: Boolean
        get() = videoPlayback.video.isLive && videoPlayback.isStitched

    val isUnstitchedLive: Boolean
        get() = videoPlayback.video.isLive && !videoPlayback.isStitched
}
