/*
 * Carries optional app and player version strings and turns them into a JSON object.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONException
import org.json.JSONObject

data class ClientInformation(
    var appVersion: String? = null,
    var playerVersion: String? = null
) {
    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        // A null version is skipped, so its key is left out. When both are null, the result is an
        // empty object.
        appVersion?.let { json.put("appVersion", it) }
        playerVersion?.let { json.put("playerVersion", it) }
        return json
    }

    override fun toString(): String =
        "ClientInformation { appVersion='$appVersion', playerVersion='$playerVersion' }"
}
