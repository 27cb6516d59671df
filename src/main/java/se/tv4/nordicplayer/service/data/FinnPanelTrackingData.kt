/*
 * Wraps the tracking configuration object found under the configuration key.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class FinnPanelTrackingData(
    @SerializedName("configuration") val configuration: FinnPanelTrackingDataConfiguration
)
