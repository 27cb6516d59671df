package se.tv4.nordicplayer.video

/**
 * Thumbnails for a video.
 *
 * @property type The device type that the thumbnail is optimized for
 * @property width The width of the thumbnail
 * @property height The height of the thumbnail
 * @property url The URL to the thumbnail
 */
data class Thumbnails(
    val type: ThumbnailsType,
    val width: Int,
    val height: Int,
    val url: String,
)
