/*
 * Groups one video's playback options; only videoId must be given, and every Boolean option
 * defaults to false.
 */
package se.tv4.fotbollskanalen.widgets.web

data class PlaySettings(
    val videoId: String,
    val useFloatingVideo: Boolean = false,
    val useFullscreen: Boolean = false,
    val startMuted: Boolean = false,
    val yPosition: Float = 0f,
    val updatedPositionScript: String = "",
)
