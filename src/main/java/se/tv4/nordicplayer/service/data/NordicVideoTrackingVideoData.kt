/*
 * Identifies the tracked video: its entity type, service, video id and session id are nullable
 * strings, while the live flag is a plain Boolean.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class NordicVideoTrackingVideoData(
    @SerializedName("entityType")
    val entityType: String?,
    @SerializedName("live")
    val isLive: Boolean,
    @SerializedName("service")
    val serviceName: String?,
    @SerializedName("videoId")
    val videoId: String?,
    @SerializedName("sessionId")
    val sessionId: String?,
)
