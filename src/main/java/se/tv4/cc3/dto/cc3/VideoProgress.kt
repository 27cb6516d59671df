package se.tv4.cc3.dto.cc3

/**
 * Current playback position (progressMs) in relation to the entire duration of
 * the video (durationMs). All values are in milliseconds.
 */
data class VideoProgress(
    val progressMs: Long,
    val durationMs: Long,
    val isLiveVideo: Boolean = false,
    val isMovingWindow: Boolean = false
) {
    /**
     * Time left until the end, e.g. 60000 - 15000 = 45000; negative if progress passes duration.
     */
    val offsetMs get() = durationMs - progressMs
}
