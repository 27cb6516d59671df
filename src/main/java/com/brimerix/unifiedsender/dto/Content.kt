/*
 * Describes one playable content item. It has required strings for access control, id, type,
 * country and watch mode, plus optional metadata, regional channels and auxiliary JSON.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONObject

data class Content(
    val accessControl: String,
    val contentId: String,
    val contentType: String,
    val serviceCountry: String,
    val watchMode: String,
    val metadata: Metadata? = null,
    val regionalChannels: Map<String, String>? = null,
    val auxiliaryData: JSONObject? = null,
    val streamRestrictions: StreamRestrictions = StreamRestrictions()
) {
    override fun toString(): String =
        "Content { accessControl='$accessControl', contentId='$contentId', contentType='$contentType', " +
            "serviceCountry='$serviceCountry', watchMode='$watchMode', metadata='$metadata', " +
            "regionalChannels='$regionalChannels', auxiliaryData='$auxiliaryData', " +
            "streamRestrictions='$streamRestrictions' }"
}
