package se.tv4.nordicplayer.ads.prism

import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.util.formatEpochTimestamp
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.RawTime

// LIVE
private fun getLiveContentTimeFromRawTime(rawPosition: RawTime): ContentTime {
    return ContentTime(rawPosition.value)
}

// LIVE
private fun getLiveRawTimeFromContentTime(contentPosition: ContentTime): RawTime {
    return RawTime(contentPosition.value)
}

// VOD
internal fun getVODContentTimeFromRawTime(
    rawPosition: RawTime,
    adBreaks: List<InternalAdBreakMarker>,
): ContentTime {
    val current = adBreaks.firstOrNull { adBreak ->
        adBreak.startTime.ms <= rawPosition.ms && rawPosition.ms <= adBreak.getEndTime().ms
    }

    val elapsedAdDuration = adBreaks
        .filter { it.getEndTime() < rawPosition }
        .sumOf { it.duration?.ms ?: 0L }.milliseconds

    if (current != null) {
        return ContentTime(current.startTime.value - elapsedAdDuration)
    }

    val contentTime = (rawPosition.value - elapsedAdDuration).coerceAtLeast(0.milliseconds)

    return ContentTime(contentTime)
}

// VOD
private fun getVODRawTimeFromContentTime(
    contentPosition: ContentTime,
    adBreaks: List<se.tv4.nordicplayer.ads.prism.data.PrismAdBreak>,
): RawTime {
    var position = contentPosition
    adBreaks.forEach {
        if (position.ms > it.start.inWholeMilliseconds) {
            position = position + it.duration
        }
    }
    return RawTime(position.value)
}


private fun InternalAdBreakMarker.getEndTime(): RawTime {
    return this.startTime + (this.duration?.value ?: 0.milliseconds)
}

// VOD
internal fun PrismAdBreak.toInternalAdBreak(): InternalAdBreakMarker {
    return InternalAdBreakMarker(
        startTime = RawTime(this.start),
        duration = RawTime(this.duration),
        adBaseURLPostfix = null,
    )
}

// VOD / LIVE
private fun List<PrismAdBreak>.currentAdBreakIndex(position: Duration): AdBreakIndex? {
    val idx = indexOfFirst {
        it.start.inWholeMilliseconds <= position.inWholeMilliseconds &&
            position.inWholeMilliseconds < it.end.inWholeMilliseconds
    }.takeIf { it >= 0 } ?: return null
    return AdBreakIndex(idx)
}

// VOD / LIVE
internal fun PrismAdBreak.relativeAdBreakStart(
    position: StreamPosition,
): Duration {
    return when (position) {
        is StreamPosition.Live -> start - (position.startTimeEpoch.toEpochMilliseconds()).milliseconds
        is StreamPosition.VOD -> start
    }
}

// VOD / LIVE
internal fun PrismAdBreak.relativeAdBreakEnd(
    position: StreamPosition,
): Duration {
    return when (position) {
        is StreamPosition.Live -> end - (position.startTimeEpoch.toEpochMilliseconds()).milliseconds
        is StreamPosition.VOD -> end
    }
}

// VOD / LIVE
internal fun PrismAdBreak.debugFormat(position: StreamPosition): String {
    return when (position) {
        is StreamPosition.Live -> "${formatEpochTimestamp(Instant.fromEpochMilliseconds(start.inWholeMilliseconds))}-" +
            "${formatEpochTimestamp(Instant.fromEpochMilliseconds(end.inWholeMilliseconds))} (${if (ads.isNotEmpty()) "stitched" else "non-stitched"})"

        is StreamPosition.VOD ->
            "$start-$end"
    }
}
