/*
 * Pairs a license server URL with its token, both read by Gson.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class CastlabsLicense(
    @SerializedName("castlabsServer") val url: String,
    @SerializedName("castlabsToken") val token: String
)
