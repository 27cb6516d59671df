/*
 * Gson-mapped description of one media track; language and locale default to empty strings, while
 * type may be null.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.annotations.SerializedName

data class MediaTrack(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String,
    @SerializedName("language")
    val language: String = "",
    @SerializedName("locale")
    val locale: String = "",
    @SerializedName("type")
    val type: String? = null
)
