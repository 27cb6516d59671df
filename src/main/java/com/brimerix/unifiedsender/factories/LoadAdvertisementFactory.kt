/*
 * Builds a LoadAdvertisement from JSON text or from an object, with advertisingId required. Null
 * input, a missing id or unparseable text each yield null.
 */
package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.request.LoadAdvertisement
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.utils.Utils

import org.json.JSONObject

class LoadAdvertisementFactory {

    companion object {
        private val logger = Logger(this::class.java.simpleName)

        fun create(jsonObject: JSONObject?): LoadAdvertisement? {
            return when (jsonObject != null) {
                true -> {
                    val advertisingId = Utils.stringOrNull(jsonObject, "advertisingId")
                    // advertisingId is the only field, so without it there is nothing to build and
                    // null is returned.
                    when (advertisingId != null) {
                        true -> LoadAdvertisement(advertisingId)
                        false -> null
                    }
                }
                false -> null
            }
        }

        /**
         * Parse exceptions are caught, logged with the method name and reported as null.
         */
        fun create(jsonString: String): LoadAdvertisement? {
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
