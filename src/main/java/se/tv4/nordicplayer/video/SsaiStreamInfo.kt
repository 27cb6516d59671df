package se.tv4.nordicplayer.video

data class SsaiStreamInfo(
    val durationMs: Long?,
    val adBreaks: List<SeekHandlerAdBreak>,
    val liveStreamInfo: LiveSsaiStreamInfo? = null,
) {
    val isLive: Boolean = liveStreamInfo != null
    val ended: Boolean? = liveStreamInfo?.ended
}
