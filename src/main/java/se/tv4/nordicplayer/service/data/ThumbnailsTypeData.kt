/*
 * Gson matches the JSON type string to a constant's annotation; an unmatched string deserializes
 * to null.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

enum class ThumbnailsTypeData {
    @SerializedName("mobile")
    MOBILE,

    @SerializedName("tablet")
    TABLET,

    @SerializedName("tv")
    TV
}
