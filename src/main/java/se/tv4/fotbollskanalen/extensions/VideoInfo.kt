/*
 * Carries the video metadata that each logging call reads.
 */
package se.tv4.fotbollskanalen.extensions

data class VideoInfo(
    val title: String,
    val imageUrl: String,
    val duration: Long,
    val programNid: String,
    val videoUrl: String,
    val isLive: Boolean = false,
    val isClip: Boolean = true
) {
    /**
     * isClip is checked first, so a live clip still reports "video_clip". The default flags also
     * give "video_clip".
     */
    fun pageType() =
        if (isClip) "video_clip" else if (isLive) "video_live" else "video_episode"
}
