/*
 * Playback position and duration arrive in seconds; millisecond views are derived on each read.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName
import kotlin.math.roundToLong

data class ProgressData(
    @SerializedName("position")
    val positionS: Float,
    @SerializedName("duration")
    val durationS: Float
) {
    /**
     * Rounds to whole seconds before scaling, so 12.6 s gives 13000 ms.
     */
    val positionMs get() = positionS.roundToLong() * 1000
    val durationMs get() = durationS.roundToLong() * 1000
}
