/*
 * Gson model of the license section of a download response, holding the asset id, certificate
 * server, license server, token and type.
 */
package se.tv4.nordicplayer.service.offline.api

import com.google.gson.annotations.SerializedName

data class License(
    @SerializedName("castlabsAssetId")
    val castlabsAssetId: String,
    @SerializedName("castlabsCertServer")
    val castlabsCertServer: String,
    @SerializedName("castlabsServer")
    val castlabsServer: String,
    @SerializedName("castlabsToken")
    val castlabsToken: String,
    @SerializedName("type")
    val type: String
)
