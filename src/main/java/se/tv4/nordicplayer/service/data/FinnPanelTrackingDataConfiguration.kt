/*
 * Holds the endpoint string from the configuration object's endpoint key.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class FinnPanelTrackingDataConfiguration(
    @SerializedName("endpoint") val endpoint: String
)
