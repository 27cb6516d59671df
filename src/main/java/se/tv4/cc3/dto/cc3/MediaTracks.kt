/*
 * Groups the available and active text tracks as MediaTrack lists; each list defaults to empty.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class MediaTracks(
    @SerializedName("availableTextTracks")
    val availableTextTracks: List<MediaTrack> = emptyList(),
    @SerializedName("activeTextTracks")
    val activeTextTracks: List<MediaTrack> = emptyList()
)
