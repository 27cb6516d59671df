/*
 * Wraps an advertising identifier for a load request and turns it into a one-key JSON object or
 * readable text.
 */
package com.brimerix.unifiedsender.dto.request

import org.json.JSONObject

data class LoadAdvertisement(
    val advertisingId: String,
) {
    fun toJsonObject(): JSONObject {
        val jsonObj = JSONObject()
        // The non-null parameter type means putOpt writes this key.
        jsonObj.putOpt("advertisingId", advertisingId)
        return jsonObj
    }

    override fun toString(): String {
        return (
            "LoadAdvertisement { "
                + "advertisingId='" + advertisingId + "' "
            + "}"
        )
    }
}
