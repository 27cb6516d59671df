/*
 * Wrapper whose JSON "value" field holds the PlaybackCapabilities object.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class PlaybackCapabilitiesData(
    @SerializedName("value")
    val playbackCapabilities: PlaybackCapabilities
)
