package se.tv4.nordicplayer.video

import kotlin.time.Duration

data class SsaiStreamInfo(
    val durationMs: Long?,
    val adBreaks: List<SeekHandlerAdBreak>,
    val liveStreamInfo: LiveSsaiStreamInfo? = null,
) {
    /**
     * Live means live info is present; ended stays null otherwise.
     */
    val isLive: Boolean = liveStreamInfo != null
    val ended: Boolean? = liveStreamInfo?.ended
}

/**
 * Uses the isLive argument, not the property; an ended live stream also seeks only in origin.
 */
fun SsaiStreamInfo.seekOnlyToOriginStream(isLive: Boolean): Boolean {
    // Always seek in origin stream for VOD
    return !isLive || ended == true
}

/**
 * Null without a live start epoch; for example, 1_000_500 with start 1_000_000 gives 500.
 */
fun SsaiStreamInfo.toStreamTimeMs(timeMsEpoch: Long): Long? =
    liveStreamInfo?.startTimeMsEpoch?.let { timeMsEpoch - it }

fun SsaiStreamInfo.toRealTimeMsEpoch(streamTimeMs: Long): Long? =
    liveStreamInfo?.startTimeMsEpoch?.let { it + streamTimeMs }

/**
 * Null durationMs gives null. For an unended stream with a URL, elapsed time since load is added:
 * 60_000 plus 5_000 elapsed gives 65_000.
 */
fun SsaiStreamInfo.contentFullDurationMs(
    streamInfoUrl: String?,
    currentStreamInfoLoadTimeMsEpoch: Long,
): Long? =
    durationMs?.plus(
        if (ended != true && streamInfoUrl != null) {
            // The duration is given from load-time and forward
            System.currentTimeMillis() - currentStreamInfoLoadTimeMsEpoch
        } else {
            0L
        },
    )

/**
 * Checks if the seek would skip over an unwatched ad break
 * Only returns the ad break that starts inside the search range
 * Checks for ad breaks from the end of the search range
 */
fun List<SeekHandlerAdBreak>.getSkippedAdBreak(
    startTime: Duration,
    endTime: Duration,
    seenAdBreakTags: Set<Long>,
    isAdImmunity: Boolean,
    adsEnabled: Boolean
): SeekHandlerAdBreak? =
    findLast { adBreak ->
        if (adBreak.tag in seenAdBreakTags) false // Ignore ad breaks that have been watched
        else startTime.inWholeMilliseconds + 1L <= adBreak.start.inWholeMilliseconds &&
                adBreak.start.inWholeMilliseconds < endTime.inWholeMilliseconds
    }.takeIf { isAdImmunity.not() && adsEnabled }

/**
 * A non-null epoch always takes the epoch path, even if no break carries epochs.
 */
fun List<SeekHandlerAdBreak>.getAdBreak(realTimeMsEpoch: Duration?, streamTime: Duration): SeekHandlerAdBreak? =
    if (realTimeMsEpoch != null) {
        getAdBreakAtRealTimeMsEpoch(realTimeMsEpoch)
    } else {
        getAdBreakAt(streamTime)
    }


/**
 * Start is inclusive and end exclusive, in whole milliseconds; the first match wins.
 */
fun List<SeekHandlerAdBreak>.getAdBreakAt(streamTime: Duration): SeekHandlerAdBreak? =
    find {
        it.start.inWholeMilliseconds <= streamTime.inWholeMilliseconds &&
                streamTime.inWholeMilliseconds < it.end.inWholeMilliseconds
    }

/**
 * Breaks missing either epoch never match here.
 */
private fun List<SeekHandlerAdBreak>.getAdBreakAtRealTimeMsEpoch(timeMsEpoch: Duration): SeekHandlerAdBreak? =
    find {
        it.startEpoch != null &&
                it.endEpoch != null &&
                it.startEpoch.inWholeMilliseconds <= timeMsEpoch.inWholeMilliseconds &&
                timeMsEpoch.inWholeMilliseconds < it.endEpoch.inWholeMilliseconds
    }

// Checks if the ad break is allowed to be skipped when seeking
fun SeekHandlerAdBreak.canSkipAd(
    canSkipAds: Boolean,
    isAdImmunity: Boolean,
    seenAdBreakTags: Set<Long>
): Boolean {
    // Any one of these conditions allows the skip.
    return canSkipAds || isAdImmunity || seenAdBreakTags.contains(tag)
}
