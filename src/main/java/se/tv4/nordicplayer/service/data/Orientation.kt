/*
 * Gson reads and writes these constants as lowercase portrait and landscape strings.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

enum class Orientation {
    @SerializedName("portrait")
    PORTRAIT,

    @SerializedName("landscape")
    LANDSCAPE
}
