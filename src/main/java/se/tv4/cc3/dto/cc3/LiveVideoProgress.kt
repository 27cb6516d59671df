/*
 * Turns a live stream's current time and seekable range, both in seconds, into duration, position,
 * relative progress and remaining offset.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName
import kotlin.math.roundToLong

data class LiveVideoProgress(
    @SerializedName("currentTime")
    val currentTimeS: Double,

    @SerializedName("liveSeekableRange")
    val liveSeekableRange: LiveSeekableRange
) {
    val durationS: Double
        get() = liveSeekableRange.end - liveSeekableRange.start

    /**
     * Rounds to whole seconds before scaling, so 12.6 s gives 13000 ms, not 12600.
     */
    val durationMs: Long
        get() = durationS.roundToLong() * 1000

    val currentTimeMs: Long
        get() = currentTimeS.roundToLong() * 1000

    /**
     * An empty range makes this Infinity or NaN.
     */
    val relativeProgress: Float
        get() = currentTimeS.toFloat() / durationS.toFloat()

    /**
     * With a 100 s window and 30 s current time, this gives 70000 ms.
     */
    val offsetMs: Long
        get() = (durationS - currentTimeS).roundToLong() * 1000
}
