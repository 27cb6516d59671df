/*
 * Gives an ad break's start and end, each in epoch time and in stream time, in milliseconds.
 */
package se.tv4.nordicplayer.video

data class LiveStreamInfoAdBreak(
    val adStartTimeMsEpoch: Long,
    val adStartTimeMsStream: Long,
    val adEndTimeMsEpoch: Long,
    val adEndTimeMsStream: Long,
)
