/*
 * Body of a failed video load; each field stays null when its key is absent.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class VideoLoadErrorData(
    @SerializedName("errorCode")
    val errorCode: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("details")
    val details: VideoLoadErrorDetailsData?
)
