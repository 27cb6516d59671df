/*
 * Builds optional auxiliary content data from JSON, either from a parsed object or from raw text
 * that is parsed first. Each of the four fields is read leniently through the Utils helpers, and
 * the result is null unless at least one of them is present.
 */
package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.ContentAuxiliaryData
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.utils.Utils

import org.json.JSONObject

class ContentAuxiliaryDataFactory {

    companion object {
        private val logger = Logger(this::class.java.simpleName)

        fun create(jsonObject: JSONObject?): ContentAuxiliaryData? {

            return when (jsonObject != null) {
                true -> {

                    val assetLanguage = Utils.stringOrNull(jsonObject, "assetLanguage")
                    val programId = Utils.stringOrNull(jsonObject, "programId")
                    val startOver = Utils.booleanOrNull(jsonObject, "startOver")
                    val startOverStartTime = Utils.doubleOrNull(jsonObject, "startOverStartTime")

                    // A DTO is returned only if some field is non-null, so an object holding none
                    // of the four keys, such as {}, gives null rather than an all-null DTO.
                    if (assetLanguage != null || programId != null || startOver != null || startOverStartTime != null) {
                        return ContentAuxiliaryData(assetLanguage, programId, startOver, startOverStartTime)
                    }

                    return null
                }
                false -> null
            }
        }

        /**
         * Parse failures are logged and become null, so callers see the same result as for missing
         * or empty data.
         */
        fun create(jsonString: String): ContentAuxiliaryData? {
            val jsonObject: JSONObject
            try {
                jsonObject = JSONObject(jsonString)
            } catch (e: Exception) {
                logger.error("create(jsonString)", "Failed to parse json, Exception: $e")
                return null
            }
            return create(jsonObject)
        }
    }
}
