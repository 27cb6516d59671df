/*
 * Holds the parameters of a load request as a mutable data class: the required content, plus
 * optional advertisement, credentials, language, tracking, start time and extra JSON data, with
 * autoplay on by default.
 */
package com.brimerix.unifiedsender.dto.request

import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.dto.Credentials
import com.brimerix.unifiedsender.dto.Language
import org.json.JSONObject

data class Load(
    var content: Content,
    var advertisement: LoadAdvertisement? = null,
    var credentials: Credentials? = null,
    var language: Language? = null,
    var tracking: LoadTracking? = null,
    var autoplay: Boolean = true,
    var currentTime: Double? = null,
    var auxiliaryData: JSONObject? = null
)
{
    /**
     * Replaces the generated data-class text; string concatenation prints each null optional as
     * null, and auxiliaryData appears as its JSON text.
     */
    override fun toString(): String {
        return (
            "Request.Load {"
                + "content='" + content + "', "
                + "advertisement='" + advertisement + "', "
                + "credentials='" + credentials + "', "
                + "language='" + language + "', "
                + "tracking='" + tracking + "', "
                + "autoplay='" + autoplay + "', "
                + "currentTime='" + currentTime + "', "
                + "auxiliaryData='" + auxiliaryData + "' "
            + "}"
        )
    }
}
