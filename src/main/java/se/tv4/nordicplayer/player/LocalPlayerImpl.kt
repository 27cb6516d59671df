package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.util.formatEpochTimestamp
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.VideoPlayback

private const val STREAM_START_THRESHOLD_MS = 60_000L

private const val DISTANCE_FROM_LIVE_EDGE_CONSIDERED_LIVE_MS = 5_000

private const val LIVE_MAX_OFFSET_MS = 60_000L

private const val LIVE_MIN_OFFSET_MS = 30_000L

private const val LIVE_MIN_PLAYBACK_SPEED = 0.9f

private const val LIVE_MAX_PLAYBACK_SPEED = 1.2f

internal val VideoPlayback.canCache: Boolean
    get() = !video.isLive && ssaiStreamInfo == null

internal fun BufferTime.formatTime(): String {
    return (if (isAd) "ad " else "") + (endTimestampMs - startTimestampMs) + " ms"
}

internal fun canSeekLiveStream(
    streamInfo: SsaiStreamInfo?,
    isPaused: Boolean,
    currentStreamSwitchType: StreamSwitchType,
    rawPlaybackPositionMs: Long?
): Boolean {
    if (isPaused || currentStreamSwitchType != StreamSwitchType.LIVE) {
        return true
    }

    if (streamInfo == null) {
        return true
    }

    if (streamInfo.ended == false) {
        return true
    }

    if (rawPlaybackPositionMs == null) {
        return true
    }

    val streamEnd = streamInfo.durationMs ?: return false
    return rawPlaybackPositionMs < streamEnd
}

internal fun InternalAdState.OngoingAd.toVideoAd() = VideoAd(
    id = ad.universalAdId,
    position = ad.position,
    type = ad.type,
    showAdLabel = showAdLabel,
    clickThroughUri = ad.clickThroughUri
)

internal fun PlaybackEpoch.stateDumpFormat(): String? = listOfNotNull(
    startTime?.formatEpochTimestamp(),
    position?.formatEpochTimestamp(),
    endTime?.formatEpochTimestamp(),
).joinToString(separator = " / ").takeIf { it.isNotEmpty() }
