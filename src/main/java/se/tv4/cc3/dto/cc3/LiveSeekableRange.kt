/*
 * Holds a live stream's seekable window in seconds, with flags for a moving window and a finished
 * broadcast.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class LiveSeekableRange(
    @SerializedName("start")
    val start: Double,

    @SerializedName("end")
    val end: Double,

    @SerializedName("isMovingWindow")
    val isMovingWindow: Boolean,

    @SerializedName("isLiveDone")
    val isLiveDone: Boolean
)
