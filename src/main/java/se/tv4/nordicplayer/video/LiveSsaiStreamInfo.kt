/*
 * Holds live stream state; the epoch times are in milliseconds and default to null.
 */
package se.tv4.nordicplayer.video

data class LiveSsaiStreamInfo(
    val ended: Boolean,
    val startTimeMsEpoch: Long? = null,
    val liveEdgeTimeMsEpoch: Long? = null,
)
