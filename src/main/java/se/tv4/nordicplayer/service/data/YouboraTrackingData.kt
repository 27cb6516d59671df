/*
 * Holds a video's id, title, category and live flag, with Gson mapping the JSON keys id, title,
 * category and isLive onto them.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class YouboraTrackingData(
    @SerializedName("id") val videoId: String,
    @SerializedName("title") val videoTitle: String,
    @SerializedName("category") val videoCategory: String,
    @SerializedName("isLive") val isLive: Boolean,
)
