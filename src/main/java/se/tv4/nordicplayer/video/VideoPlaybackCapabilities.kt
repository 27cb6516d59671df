/*
 * Permission flags for playback controls; pause, seek and ad skips default on.
 */
package se.tv4.nordicplayer.video

data class VideoPlaybackCapabilities(
    val canPause: Boolean = true,
    val canSeek: Boolean = true,
    val canSkipAds: Boolean = true,
    val canStreamSwitch: Boolean = false,
    val canShowPauseAds: Boolean = false,
)
