/*
 * Turns playback state into SeekResult values. toInitialSeekResult picks the starting position
 * from the playback options, an optional override and the live flags. The two toSeekResult
 * converters map SeekPoint and LiveSeekResult onto the same SeekResult type. The LiveSeekResult
 * converter hands its ToSeekPoint case to the SeekPoint converter.
 */
@file:JvmName("SeekHandlerKt")

package se.tv4.nordicplayer.player

import kotlin.time.Duration.Companion.milliseconds

import se.tv4.nordicplayer.player.ssai.LiveSeekResult
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.StreamSwitchType

/**
 * Resolves where playback of this video should initially start.
 */
internal fun PlayVideo.toInitialSeekResult(
    initialPlayheadPositionMs: Long,
    overrideStartPositionMs: Long? = null
) : SeekResult {
    val playbackOptions = playbackOptions
    val isLive = videoPlayback.video.isLive

    return when {
        // startAtLiveEdge is checked first, so it wins even when an override position is given.
        this.playbackOptions.startAtLiveEdge -> SeekResult.DefaultPosition

        // The override is used exactly as given, with no clamping, so zero or negative values pass
        // through.
        overrideStartPositionMs != null -> {
            SeekResult.ToPosition(RawTime(overrideStartPositionMs.milliseconds))
        }

        // Only live streams not switched to ORIGIN enter this branch. A live stream with an ORIGIN
        // switch falls through to the final else branch.
        isLive && playbackOptions.usedStreamSwitchType != StreamSwitchType.ORIGIN -> when {
            playbackOptions.usedStreamSwitchType == StreamSwitchType.LIVE ||
                (
                    isStitchedLive &&
                        playbackOptions.usedStreamSwitchType == StreamSwitchType.START &&
                        videoPlayback.startOverManifestUrl != null
                    ) ->
                SeekResult.DefaultPosition

            else -> {
                // A playhead of zero or less becomes 1 ms. For example, 0 gives 1 and 5000 gives
                // 5000.
                SeekResult.ToPosition(
                    RawTime(
                        (if (initialPlayheadPositionMs <= 0L) 1L else initialPlayheadPositionMs)
                            .milliseconds
                    )
                )
            }
        }

        else -> {
            // ignorePrerolls forces true. Otherwise only a positive initialAdImmunityMs counts, so
            // null or 0 gives false.
            val startAfterAdImmunity = when {
                this.playbackOptions.ignorePrerolls -> true
                else -> playbackOptions.initialAdImmunityMs.let {
                    it != null && it > 0
                }
            }
            SeekResult.ToPosition(
                RawTime(
                    (
                        if ((initialPlayheadPositionMs <= 0 && isLive) ||
                            initialPlayheadPositionMs <= 0 && startAfterAdImmunity
                        ) {
                            // Clamping to 1 ms happens only when the stream is live or ad immunity
                            // applies. A non-live video at playhead 0 with no immunity starts at
                            // 0.
                            1L
                        } else {
                            initialPlayheadPositionMs
                        }
                        ).milliseconds
                )
            )
        }
    }
}

/**
 * Converts [SeekPoint] to [SeekResult].
 */
internal fun SeekPoint.toSeekResult() : SeekResult {
    return when (this) {
        SeekPoint.START -> SeekResult.StartOver
        SeekPoint.LIVE -> SeekResult.Live
    }
}

/**
 * Converts [LiveSeekResult] to [SeekResult].
 */
internal fun LiveSeekResult.toSeekResult(): SeekResult {
    return when (this) {
        LiveSeekResult.DefaultPosition -> SeekResult.DefaultPosition

        is LiveSeekResult.ToPosition -> SeekResult.ToPosition(RawTime(playheadMs.milliseconds))

        is LiveSeekResult.ToSeekPoint -> this.seekPoint.toSeekResult()

        is LiveSeekResult.StreamSwitchSeek -> when (stream) {
            StreamSwitchType.LIVE -> SeekResult.Live

            StreamSwitchType.START -> SeekResult.StartOver

            // When playheadMs is null, the position is null and the flag is true. Otherwise the
            // position is the playhead and the flag is false.
            StreamSwitchType.ORIGIN -> SeekResult.Origin(
                playheadMs?.milliseconds?.let { RawTime(it) },
                playheadMs == null,
            )
        }
    }
}
