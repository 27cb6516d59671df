/*
 * Pairs tracking configuration with per-video data; either may be null, and the JSON key "data"
 * fills videoData.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class NordicVideoTrackingData(
    @SerializedName("configuration")
    val configuration: NordicVideoTrackingConfiguration?,
    @SerializedName("data")
    val videoData: NordicVideoTrackingVideoData?,
)
