/*
 * Wraps the tracking configuration object read from the configuration key.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class KantarTrackingData(
    @SerializedName("configuration") val configuration: KantarTrackingDataConfiguration
)
