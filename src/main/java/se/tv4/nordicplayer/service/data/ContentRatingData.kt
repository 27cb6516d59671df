/*
 * Carries content rating details parsed by Gson; only the product placement flag is non-nullable.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class ContentRatingData(
    @SerializedName("system") val system: String?,
    @SerializedName("descriptors") val descriptors: List<String>?,
    @SerializedName("ageRating") val ageRating: String?,
    @SerializedName("productPlacement") val isProductPlacement: Boolean
)
