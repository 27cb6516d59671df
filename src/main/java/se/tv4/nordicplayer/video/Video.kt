/*
 * Carries one asset's playback metadata, and its two getters choose a display title and subtitle,
 * preferring the series naming when a series title is set.
 */
package se.tv4.nordicplayer.video

data class Video(
    val assetId: String,
    val title: String,
    val description: String?,
    val durationS: Double,
    val imageUrl: String? = null,
    val isLive: Boolean = false,
    val type: VideoType = VideoType.DEFAULT,
    val seriesTitle: String? = null,
    val entityType: String = "",
    val episodeNumber: Int? = null,
    val seasonNumber: Int? = null,
    val contentRating: ContentRating? = null,
    val orientation: VideoOrientation? = null,
) {
    val castedTitle: String
        get() = seriesTitle ?: title

    /**
     * With a series, the episode title becomes the subtitle; otherwise the description does. A
     * case-insensitive match with the title, or null, gives "", e.g. title "News" with description
     * "news" yields "".
     */
    val castedSubtitle: String
        get() = (seriesTitle?.let { title } ?: description)
            ?.takeUnless { it.equals(castedTitle, true) }
            .orEmpty()
}
