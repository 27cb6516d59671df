/*
 * Holds descriptive data for a media item, parsed by Gson, where each JSON key is mapped to its
 * property through @SerializedName.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

/**
 * Properties without Kotlin defaults mean there is no no-arg constructor, so Gson leaves absent
 * keys at null, false or zero instead of the declared defaults.
 */
data class Metadata(
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("duration")
    val durationS: Double? = null,
    @SerializedName("image")
    val imageUrl: String? = null,
    @SerializedName("isLive")
    val isLive: Boolean,
    @SerializedName("isClip")
    val isClip: Boolean,
    @SerializedName("type")
    val type: String,
    @SerializedName("seriesTitle")
    val seriesTitle: String? = null,
    @SerializedName("hideAds")
    val hideAds: Boolean = false,
    @SerializedName("isArchive")
    val isArchivedVod: Boolean = false,
    @SerializedName("episodeNumber")
    val episodeNumber: Int?,
    @SerializedName("seasonNumber")
    val seasonNumber: Int?,
)
