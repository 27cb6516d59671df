/*
 * Groups three org.json objects that hold channel, content and ad metadata.
 */
package se.tv4.nordicplayer.video.tracking

import org.json.JSONObject

data class NielsenTrackingMetadata(
    val channelInfo: JSONObject,
    val contentMetadata: JSONObject,
    val adMetadata: JSONObject
)
