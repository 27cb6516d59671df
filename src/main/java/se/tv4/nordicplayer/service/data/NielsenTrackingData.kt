/*
 * Carries three Nielsen sections (channel, content and ad) as raw org.json objects rather than
 * typed classes.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

data class NielsenTrackingData(
    @SerializedName("channelInfo")
    val channelInfo: JSONObject,
    @SerializedName("contentMetadata")
    val contentMetadata: JSONObject,
    @SerializedName("adMetadata")
    val adMetadata: JSONObject
)
