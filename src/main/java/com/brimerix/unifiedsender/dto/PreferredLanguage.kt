/*
 * Serializes preferred audio and text language lists to JSON, either as legacy single values or as
 * full arrays.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONArray
import org.json.JSONObject

data class PreferredLanguage(
    var audio: List<String>? = null,
    var text: List<String>? = null
) {

    /**
     * Keeps only each list's first entry; a null or empty list leaves its key out.
     */
    fun toLegacyJsonObject(): JSONObject {
        val jsObj = JSONObject()
        audio?.let {
            if (it.isNotEmpty()) jsObj.put("audioTrackLanguage", it.first())
        }
        text?.let {
            if (it.isNotEmpty()) jsObj.put("textTrackLanguage", it.first())
        }
        return jsObj
    }

    /**
     * An empty list still writes an empty array here; only a null list omits its key.
     */
    fun toJsonObject(): JSONObject {
        val jsObj = JSONObject()
        audio?.let { jsObj.put("audio", JSONArray(it)) }
        text?.let { jsObj.put("text", JSONArray(it)) }
        return jsObj
    }

    override fun toString(): String {
        return "PreferredLanguage { audio='$audio', text='$text' }"
    }
}
