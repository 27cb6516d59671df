package se.tv4.nordicplayer.player.ssai

import se.tv4.nordicplayer.video.StreamSwitchType

internal data class PendingStreamSeek(
    val stream: StreamSwitchType?,
    val realTimeMsEpoch: Long? = null,
    val fallbackTimeMs: Long? = null,
) {
    // Prefers the position derived from wall-clock time; falls back to the stored stream time.
    fun getTimeMs(streamStartTimeMsEpoch: Long?) = if (realTimeMsEpoch != null && streamStartTimeMsEpoch != null) {
            // E.g. epoch 1,000,060,000 minus stream start 1,000,000,000 gives 60,000 ms.
            realTimeMsEpoch - streamStartTimeMsEpoch
        } else {
            // This is null when neither time is available.
            fallbackTimeMs
        }
}
