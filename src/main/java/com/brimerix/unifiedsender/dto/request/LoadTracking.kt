/*
 * Wraps a tracking consent string for a load request and turns it into a one-key JSON object or
 * readable text.
 */
package com.brimerix.unifiedsender.dto.request

import org.json.JSONObject

data class LoadTracking(val consentString: String) {
    fun toJsonObject(): JSONObject {
        val jsonObj = JSONObject()
        jsonObj.putOpt("consentString", consentString)
        return jsonObj
    }

    override fun toString(): String {
        return (
            "LoadTracking { "
                + "consentString='" + consentString + "' "
            + "}"
        )
    }
}
