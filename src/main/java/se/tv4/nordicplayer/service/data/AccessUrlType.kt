/*
 * Lists the access URL kinds that Gson reads from lowercase JSON names.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

enum class AccessUrlType {
    @SerializedName("velnodex")
    VELNODEX,

    @SerializedName("prism")
    PRISM
}
