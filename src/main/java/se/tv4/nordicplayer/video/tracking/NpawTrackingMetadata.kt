package se.tv4.nordicplayer.video.tracking

/**
 * Npaw related metadata used for tracking.
 *
 * Parameters:
 * [videoId] The unique identifier for the video.
 * [videoTitle] Name of the currently playing video.
 * [videoCategory] Category of the currently playing video.
 * [isLive] If the broadcast of the video is live.
 * [isArchivedVod] If the video provides just VOD (on demand) or archived VOD.
 * [loadBalancerOptions] The load balancer options.
 * [contentType] Content type of the video.
 */
data class NpawTrackingMetadata(
    val videoId: String,
    val videoTitle: String,
    val videoCategory: String,
    val isLive: Boolean = false,
    val isArchivedVod: Boolean = false,
    val loadBalancerOptions: NpawLoadBalancerOptions? = null,
    val contentType: String = "",
)
