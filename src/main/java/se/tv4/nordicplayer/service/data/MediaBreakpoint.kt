/*
 * Holds one breakpoint read from JSON: a category id plus a begin and end time, stored as doubles.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class MediaBreakpoint(
    @SerializedName("categoryId")
    val categoryId: Int,
    @SerializedName("timeBegin")
    val startTimeS: Double,
    @SerializedName("timeEnd")
    val endTimeS: Double
)
