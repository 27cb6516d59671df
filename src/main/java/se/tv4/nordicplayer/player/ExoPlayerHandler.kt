package se.tv4.nordicplayer.player

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

private const val POSITION_SAMPLE_INTERVAL_MS = 250L

internal fun PlaybackEpochData.toPlaybackEpoch(
    isLive: Boolean?,
    isChannel: Boolean?,
    rawPosition: Duration?,
): PlaybackEpoch {
    val startTimeEpoch = startTimeEpoch(
        isLive = isLive,
        isChannel = isChannel,
        currentWindowStartTime = currentWindowStartTime,
        initialWindowStartTime = initialWindowStartTime,
        initialWindowStartTimeTimestamp = initialWindowStartTimeTimestamp,
    )
    return PlaybackEpoch(
        startTime = startTimeEpoch,
        position = rawPosition?.let { startTimeEpoch?.plus(it) },
        duration = duration
    )
}

private fun startTimeEpoch(
    isLive: Boolean?,
    isChannel: Boolean?,
    currentWindowStartTime: Instant?,
    initialWindowStartTime: Instant?,
    initialWindowStartTimeTimestamp: Instant?,
): Instant? {
    if (isLive != true) return null
    val channel = isChannel ?: return null
    if (channel) {
        val calculatedWindowStartTime = initialWindowStartTime
        val calculatedInitialWindowStartTimeTimestamp = initialWindowStartTimeTimestamp

        if (calculatedWindowStartTime == null) return null
        if (calculatedInitialWindowStartTimeTimestamp == null) return null

        // Advance the initial window start by the time elapsed since it was recorded
        val diffSinceInitialTimestamp =
            Clock.System.now() - calculatedInitialWindowStartTimeTimestamp
        return calculatedWindowStartTime.plus(diffSinceInitialTimestamp)
    } else {
        return currentWindowStartTime
    }
}

fun isPlayheadBeforeLiveStreamStart(
    windowStartRealTimeMsEpoch: Long,
    liveStreamStartTimeMsEpoch: Long,
    contentPositionMs: Long,
): Boolean {
    val playheadRealTimeMsEpoch = windowStartRealTimeMsEpoch + contentPositionMs
    return playheadRealTimeMsEpoch < liveStreamStartTimeMsEpoch
}
