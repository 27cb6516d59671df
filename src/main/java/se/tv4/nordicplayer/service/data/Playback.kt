/*
 * Holds one playback response as Gson maps it from JSON: manifest, access and origin URLs, stream
 * type, license, thumbnails and orientation, all nullable except the stitched-ad flag.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class Playback(
    @SerializedName("manifestUrl")
    val manifestUrl: String?,
    @SerializedName("startoverManifestUrl")
    val startoverManifestUrl: String?,
    @SerializedName("accessUrl")
    val accessUrl: String?,
    @SerializedName("accessUrlType")
    val accessUrlType: AccessUrlType?,
    @SerializedName("originUrl")
    val originUrl: String?,
    @SerializedName("streaminfoUrl")
    val streamInfoUrl: String?,
    @SerializedName("type")
    val streamType: StreamType?,
    @SerializedName("isStitched")
    val isSsai: Boolean,
    @SerializedName("license")
    val castlabsLicense: CastlabsLicense?,
    @SerializedName("thumbnails")
    val thumbnails: List<ThumbnailsData>?,
    @SerializedName("orientation")
    val orientation: Orientation?,
)
