/*
 * Gson reads one entry of the active_streams list, mapping each annotated JSON key to a nullable
 * string.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class StreamingLocationData(
    @SerializedName("os")
    val operatingSystem: String?,
    @SerializedName("platform")
    val platform: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("city")
    val city: String?
)
