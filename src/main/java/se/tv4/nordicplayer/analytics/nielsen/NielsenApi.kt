/*
 * Nielsen calls made by the analytics provider: start, metadata, playhead, stop and end.
 */
package se.tv4.nordicplayer.analytics.nielsen

import org.json.JSONObject

interface NielsenApi {
    fun play(channelInfo: JSONObject)
    fun loadMetadata(jsonMetadata: JSONObject)
    fun setPlayheadPosition(position: Long)
    fun stop()
    fun end()
}
