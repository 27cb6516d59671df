/*
 * Holds metadata for a cast asset as parsed by Gson, with each property bound to its JSON key
 * through @SerializedName. Every property is nullable, so any key missing from the JSON comes
 * through as null.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class CastAssetMetadata(
        @SerializedName("id") val id: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("seriesTitle") val seriesTitle: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("image") val imageUrl: String?,
        @SerializedName("duration") val durationS: Long?,
        @SerializedName("seasonNumber") val seasonNumber: Int?,
        @SerializedName("episodeNumber") val episodeNumber: Int?,
        @SerializedName("isClip") val isClip: Boolean?,
        @SerializedName("hideAds") val hideAds: Boolean?,
        @SerializedName("isLive") val isLive: Boolean?,
        @SerializedName("isDrmProtected") val isDrmProtected: Boolean?,
        @SerializedName("type") val type: String?,
        @SerializedName("videoId") val videoId: String?,
        @SerializedName("broadcastDateTime") val broadcastDateTime: String?,
        @SerializedName("expireDateTime") val expireDateTime: String?

) {
    /**
     * A null or any other type value gives false.
     */
    fun isChannel(): Boolean = type == "channel"
}
