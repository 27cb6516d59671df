/*
 * Carries video details for tracking; every field has a default, so direct construction may omit
 * any of them.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class KilkayaTrackingData(
    @SerializedName("title") val videoTitle: String? = null,
    @SerializedName("videoUrl") val videoUrl: String? = null,
    @SerializedName("videoType") val videoType: String? = null,
    @SerializedName("videoSection") val videoSection: String? = null,
    @SerializedName("image") val thumbnailUrl: String? = null,
    @SerializedName("isLive") val isLive: Boolean = false,
)
