/*
 * Gson model of the download endpoint reply. Every field is nullable, so callers must check each
 * one before use, and expiry values arrive as raw strings.
 */
package se.tv4.nordicplayer.service.offline.api

import com.google.gson.annotations.SerializedName

import se.tv4.nordicplayer.service.data.TrackingData

data class DownloadResponse(
    @SerializedName("type")
    val type: String?,
    @SerializedName("expires")
    val expires: String?,
    @SerializedName("licenseExpires")
    val licenceExpires: String?,
    @SerializedName("manifestUrl")
    val manifestUrl: String?,
    @SerializedName("license")
    val license: License?,
    @SerializedName("trackingData")
    val trackingData: TrackingData?,
)
