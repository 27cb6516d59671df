package se.tv4.nordicplayer.video.tracking

/**
 * Configuration for Youbora video analytics.
 *
 * @param videoId The unique identifier for the video.
 * @param videoTitle The title of the video.
 * @param videoCategory The category of the video.
 * @param isLive Whether the video is a live stream.
 * @param isArchivedVod Whether the video is an archived VOD event.
 */
data class YouboraTrackingMetadata(
    val videoId: String,
    val videoTitle: String,
    val videoCategory: String,
    val isLive: Boolean = false,
    val isArchivedVod: Boolean = false,
)
