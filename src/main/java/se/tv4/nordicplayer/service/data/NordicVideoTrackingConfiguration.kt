/*
 * Tracking settings read from JSON: a normal endpoint, an anonymous endpoint, both nullable, and a
 * progress interval.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class NordicVideoTrackingConfiguration(
    @SerializedName("endpoint")
    val endpointUrl: String?,
    @SerializedName("anonymousEndpoint")
    val anonymousEndpointUrl: String?,
    @SerializedName("progressInterval")
    val progressIntervalS: Double,
)
