/*
 * Gson reads the JSON keys start and end into these fields; end is nullable.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class AdMarker(
    @SerializedName("start")
    val startS: Double,
    @SerializedName("end")
    val endS: Double?
)
