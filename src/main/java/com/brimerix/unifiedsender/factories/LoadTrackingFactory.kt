package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.request.LoadTracking
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.utils.Utils
import org.json.JSONObject

/**
 * Factory for [LoadTracking].
 */
class LoadTrackingFactory {
    /**
     * Companion object for [LoadTrackingFactory].
     */
    companion object {
        private val logger = Logger(this::class.java.simpleName)

        /**
         * Create [LoadTracking] using [jsonObject].
         *
         * @param[jsonObject] Json object to use in creating [LoadTracking].
         */
        fun create(jsonObject: JSONObject?): LoadTracking? {
            // A missing or non-object tracking section gives null.
            if(jsonObject != null) {
                val consentString = Utils.stringOrNull(jsonObject, "consentString")
                // Tracking exists only with a consent string; a section without one is dropped
                // entirely.
                if(consentString != null) {
                    return LoadTracking(consentString)
                }
            }
            return null
        }

        /**
         * Create [LoadTracking] using [jsonString].
         *
         * @param[jsonString] Json string to use in creating [LoadTracking].
         */
        fun create(jsonString: String): LoadTracking? {
            // Malformed text is logged and gives null instead of throwing.
            val jsonObject = try {
                JSONObject(jsonString)
            }
            catch(e: Exception) {
                logger.error("create(jsonString)", "Failed to parse json, Exception: $e")
                return null
            }
            return create(jsonObject)
        }
    }
}
