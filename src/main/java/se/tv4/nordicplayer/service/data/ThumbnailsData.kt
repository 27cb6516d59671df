/*
 * Gson reads one thumbnail entry; a missing width or height key leaves 0, a missing type or url
 * leaves null.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class ThumbnailsData(
    @SerializedName("type")
    val type: ThumbnailsTypeData?,
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int,
    @SerializedName("url")
    val url: String?
)
