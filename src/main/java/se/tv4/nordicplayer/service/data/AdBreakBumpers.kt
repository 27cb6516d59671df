/*
 * Holds the ad-break bumper URLs read by Gson; the preroll-end bumper may be absent.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class AdBreakBumpers(
    @SerializedName("start") val adBreakStartBumperUrl: String,
    @SerializedName("end") val adBreakEndBumperUrl: String,
    @SerializedName("prerollEnd") val endOfPrerollsBumperUrl: String? = null
)
