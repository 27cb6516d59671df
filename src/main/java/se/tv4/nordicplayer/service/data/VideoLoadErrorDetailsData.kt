/*
 * Gson reads extra detail about a video load error, including the list under the active_streams
 * key.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

/**
 * countdown and isLive are primitives, so Gson leaves them at 0 and false when their keys are
 * absent.
 */
data class VideoLoadErrorDetailsData(
    @SerializedName("startTime")
    val startTime: String?,
    @SerializedName("countdown")
    val countdown: Long,
    @SerializedName("title")
    val title: String?,
    @SerializedName("expireDateTime")
    val expireDateTime: String?,
    @SerializedName("isLive")
    val isLive: Boolean,
    @SerializedName("active_streams")
    val streamingLocations: List<StreamingLocationData>
)
