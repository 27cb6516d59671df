/*
 * Wraps the list of ad markers that Gson reads from the JSON key value.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class AdMarkers(
    @SerializedName("value")
    val adMarkers: List<AdMarker>
)
