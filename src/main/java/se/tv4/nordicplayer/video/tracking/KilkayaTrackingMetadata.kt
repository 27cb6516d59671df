/*
 * Bundles a video's title, URLs, type, section and thumbnail, with isLive defaulting to false when
 * omitted.
 */
package se.tv4.nordicplayer.video.tracking

data class KilkayaTrackingMetadata(
    val videoTitle: String,
    val videoUrl: String,
    val videoType: String,
    val videoSection: String,
    val thumbnailUrl: String,
    val isLive: Boolean = false
)
