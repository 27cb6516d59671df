/*
 * Describes a live stream's timing in epoch milliseconds, whether it has ended, and its ad breaks.
 */
package se.tv4.nordicplayer.video

data class LiveStreamInfo(
    val startTimeMsEpoch: Long,
    val liveEdgeTimeMsEpoch: Long,
    val durationMs: Long,
    val ended: Boolean,
    val adBreaks: List<LiveStreamInfoAdBreak>,
)
