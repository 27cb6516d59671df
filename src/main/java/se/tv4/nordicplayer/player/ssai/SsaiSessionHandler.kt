package se.tv4.nordicplayer.player.ssai

import se.tv4.nordicplayer.player.NonInsertedVideoAd
import se.tv4.nordicplayer.player.SeekHandlerPlaybackData
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.video.SeekHandlerAdBreak

internal const val SEEK_BACKWARDS_BEFORE_AD_BREAK_MS = 10_000L

internal const val AD_BREAK_CHECK_INTERVAL_MS = 100L

internal const val SEEK_STREAM_SWITCH_THRESHOLD_MS = 1_000L

internal const val AD_START_SEEK_OFFSET = 3

private fun SeekHandlerAdBreak.toNonInsertedVideoAd(isAlreadyPlayed: Boolean) = NonInsertedVideoAd(tag, isAlreadyPlayed)

private fun SeekHandlerPlaybackData.toLiveStreamSeekPlaybackAction(positionMs: Long): PlaybackAction? =
    sessionId?.let { PlaybackAction.LiveStreamSeek(assetId, positionMs, it) }

private fun SeekHandlerPlaybackData.toSeekPointPlaybackAction(seekPoint: SeekPoint): PlaybackAction? =
    sessionId?.let { sessionId ->
        when (seekPoint) {
            SeekPoint.START -> PlaybackAction.SeekToStart(assetId, sessionId)
            SeekPoint.LIVE -> PlaybackAction.SeekToLive(assetId, contentDurationMs ?: 0, sessionId)
        }
    }

private fun LiveSeekResult.toPendingStreamSeek(initialStartTimeMsEpoch: Long?): PendingStreamSeek? {
    return when (this) {
        LiveSeekResult.DefaultPosition -> {
            null
        }

        is LiveSeekResult.ToSeekPoint -> {
            null
        }

        is LiveSeekResult.StreamSwitchSeek -> {
            val playheadMs = playheadMs
            PendingStreamSeek(
                stream = stream,
                seekPositionMs = if (playheadMs != null && initialStartTimeMsEpoch != null) {
                    initialStartTimeMsEpoch + playheadMs
                } else {
                    null
                },
                seekStreamPositionMs = playheadMs,
            )
        }

        is LiveSeekResult.ToPosition -> {
            PendingStreamSeek(stream = null, seekPositionMs = null, seekStreamPositionMs = playheadMs)
        }
    }
}

// Compares against the wall-clock epoch when both sides have one, otherwise against the stream position.
private fun SeekHandlerAdBreak.checkIfBeforeAdBreak(realTimeMsEpoch: Long?, streamTimeMs: Long) =
    if (realTimeMsEpoch != null && startEpoch != null) {
        realTimeMsEpoch < startEpoch.inWholeMilliseconds
    } else {
        streamTimeMs < start.inWholeMilliseconds
    }

// Compares against the wall-clock epoch when both sides have one, otherwise against the stream position.
private fun SeekHandlerAdBreak.checkIfAdBreakEnded(realTimeMsEpoch: Long?, streamTimeMs: Long) =
    if (realTimeMsEpoch != null && endEpoch != null) {
        realTimeMsEpoch >= endEpoch.inWholeMilliseconds
    } else {
        streamTimeMs >= end.inWholeMilliseconds
    }
