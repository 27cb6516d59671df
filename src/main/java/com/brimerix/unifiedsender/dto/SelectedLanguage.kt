/*
 * Holds the selected audio and text languages and writes them as JSON.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONObject

data class SelectedLanguage(
    var audio: String? = null,
    var text: String? = null
) {
    /**
     * putOpt skips null values, so unset fields are left out.
     */
    fun toJsonObject(): JSONObject {
        val jsObj = JSONObject()
        jsObj.putOpt("audio", audio)
        jsObj.putOpt("text", text)
        return jsObj
    }

    override fun toString(): String {
        return "SelectedLanguage { audio='$audio', text='$text' }"
    }
}
