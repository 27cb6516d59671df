/*
 * Holds the single endpoint string read from the endpoint JSON key.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class KantarTrackingDataConfiguration(
    @SerializedName("endpoint") val endpoint: String
)
