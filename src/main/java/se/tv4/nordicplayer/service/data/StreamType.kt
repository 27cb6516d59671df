/*
 * Maps the JSON strings dash and hls onto the two stream formats.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

enum class StreamType {
    @SerializedName("dash")
    DASH,
    @SerializedName("hls")
    HLS
}
