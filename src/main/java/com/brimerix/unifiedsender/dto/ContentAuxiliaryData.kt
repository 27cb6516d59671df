/*
 * Holds optional playback metadata for a content item and turns it into either a JSON object or a
 * readable string.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONObject

data class ContentAuxiliaryData(
    var assetLanguage: String? = null,
    var programId: String? = null,
    var startOver: Boolean? = null,
    var startOverStartTime: Double? = null,
)
{

    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        // putOpt skips a key whose value is null, so only the fields that were actually set appear
        // in the JSON.
        json.putOpt("assetLanguage", this.assetLanguage)
        json.putOpt("programId", this.programId)
        json.putOpt("startOver", this.startOver)
        json.putOpt("startOverStartTime", this.startOverStartTime)

        return json
    }


    override fun toString(): String {
        return "ContentAuxiliaryData {" +
                "assetLanguage='${this.assetLanguage}', " +
                "programId='${this.programId}', " +
                "startOver='${this.startOver}', " +
                "startOverStartTime='${this.startOverStartTime}' " +
                "}"
    }
}
