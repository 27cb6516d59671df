/*
 * Gson-mapped flags for which playback controls are allowed; JSON keys differ from the Kotlin
 * names, e.g. skip_ads maps to canSkipAds.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class PlaybackCapabilities(
    @SerializedName("pause")
    val canPause: Boolean,
    @SerializedName("seek")
    val canSeek: Boolean,
    @SerializedName("skip_ads")
    val canSkipAds: Boolean,
    @SerializedName("stream_switch")
    val canStreamSwitch: Boolean
)
