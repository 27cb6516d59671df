/*
 * Holds one ad break's stream offsets and optional epoch bounds, deriving its length and a
 * millisecond tag.
 */
package se.tv4.nordicplayer.video

import kotlin.time.Duration
import kotlin.time.Instant
import se.tv4.nordicplayer.util.formatEpochTimestamp

data class SeekHandlerAdBreak(
    val startEpoch: Duration? = null,
    val start: Duration,
    val endEpoch: Duration? = null,
    val end: Duration,
) {
    /**
     * Uses the epoch bounds only when both exist, so epochs 100s to 130s give 30s whatever start
     * and end say.
     */
    val duration: Duration = when {
        startEpoch != null && endEpoch != null -> endEpoch - startEpoch
        else -> end - start
    }

    /**
     * For example, no startEpoch and a start of 90s gives tag 90000.
     */
    val tag: Long = (startEpoch ?: start).inWholeMilliseconds

    override fun toString(): String {
        val startEpochTime = startEpoch?.let { Instant.fromEpochMilliseconds(it.inWholeMilliseconds) }?.formatEpochTimestamp()
        val endEpochTime = endEpoch?.let { Instant.fromEpochMilliseconds(it.inWholeMilliseconds) }?.formatEpochTimestamp()

        return "AdBreak { startEpoch: $startEpochTime, endEpoch: $endEpochTime, start:${start}, end:${end} }"
    }
}
