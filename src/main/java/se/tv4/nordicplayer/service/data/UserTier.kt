/*
 * Gson maps the lowercase JSON tier strings to these constants; an unmatched string deserializes
 * to null.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

enum class UserTier {
    @SerializedName("avod")
    AVOD,

    @SerializedName("hvod")
    HVOD,

    @SerializedName("svod")
    SVOD
}
