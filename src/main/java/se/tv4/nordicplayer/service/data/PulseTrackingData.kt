/*
 * Carries five optional tracking strings, each read by Gson from the JSON key of the same name;
 * any of them may be null.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class PulseTrackingData(
    @SerializedName("tags")
    val tags: String?,
    @SerializedName("shares")
    val shares: String?,
    @SerializedName("flags")
    val flags: String?,
    @SerializedName("contentForm")
    val contentForm: String?,
    @SerializedName("contentId")
    val contentId: String?,
)
