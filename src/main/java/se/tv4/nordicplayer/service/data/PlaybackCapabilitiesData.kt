/*
 * Lists which player actions a stream allows, as five non-nullable flags that Gson reads from
 * snake_case JSON keys such as skip_ads.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class PlaybackCapabilitiesData(
    @SerializedName("pause")
    val canPause: Boolean,
    @SerializedName("seek")
    val canSeek: Boolean,
    @SerializedName("skip_ads")
    val canSkipAds: Boolean,
    @SerializedName("stream_switch")
    val canStreamSwitch: Boolean,
    @SerializedName("pause_ads")
    val canShowPauseAds: Boolean,
)
