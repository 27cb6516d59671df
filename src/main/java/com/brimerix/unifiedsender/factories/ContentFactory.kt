/*
 * Turns content JSON into a Content DTO. create(String) parses the text, create(JSONObject) checks
 * for a non-blank contentId, and mapContent reads the fields and copies the regional channels into
 * a map. It hands metadata to MetadataFactory and stream restrictions to StreamRestrictionsMapper.
 * Missing required fields yield null rather than a partial object.
 */
package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.mappers.StreamRestrictionsMapper
import com.brimerix.unifiedsender.utils.Utils

import org.json.JSONObject

class ContentFactory {

    companion object {
        private val logger = Logger(this::class.java.simpleName)

        private fun mapContent(jsonObject: JSONObject): Content? {
            val accessControl = Utils.stringOrNull(jsonObject, "accessControl")
            // getString throws on a missing key; create has already confirmed that contentId is
            // present and non-blank before this method runs.
            val contentId = jsonObject.getString("contentId")
            val contentType = Utils.stringOrNull(jsonObject, "contentType")
            // Service country falls back to "se" when the key is absent.
            val serviceCountry = Utils.stringOrNull(jsonObject, "serviceCountry") ?: "se"
            val watchMode = Utils.stringOrNull(jsonObject, "watchMode")

            val regionalChannelsJsonObject = jsonObject.optJSONObject("regionalChannels")
            // The nested object is flattened into a String-to-String map; when the key is absent,
            // regionalChannels stays null rather than becoming an empty map.
            val regionalChannels = if (regionalChannelsJsonObject != null) {
                val map = HashMap<String, String>()
                for (key in regionalChannelsJsonObject.keys()) {
                    val value = regionalChannelsJsonObject.getString(key)
                    map[key] = value
                }
                map
            } else {
                null
            }

            // Auxiliary data is kept as the raw JSONObject, not parsed into a DTO.
            val auxiliaryData = jsonObject.optJSONObject("auxiliaryData")

            val streamRestrictionsJsonObject = jsonObject.optJSONObject("streamRestrictions")

            // accessControl, contentType and watchMode are all required; if any is missing, the
            // whole content is rejected with null and metadata and restrictions are never parsed.
            if (accessControl != null && contentType != null && watchMode != null) {
                val metadataJsonObject = jsonObject.optJSONObject("metadata")
                val metadata = MetadataFactory.create(metadataJsonObject)

                val streamRestrictions = StreamRestrictionsMapper.map(streamRestrictionsJsonObject)

                return Content(
                    accessControl = accessControl,
                    contentId = contentId,
                    contentType = contentType,
                    serviceCountry = serviceCountry,
                    watchMode = watchMode,
                    metadata = metadata,
                    regionalChannels = regionalChannels,
                    auxiliaryData = auxiliaryData,
                    streamRestrictions = streamRestrictions
                )
            }

            return null
        }

        fun create(jsonObject: JSONObject?): Content? {
            return when (jsonObject != null) {
                true -> {
                    val contentId = Utils.stringOrNull(jsonObject, "contentId")
                    // A blank contentId such as "  " counts as missing, so mapContent only runs
                    // with a usable id.
                    when (contentId.isNullOrBlank()) {
                        true -> null
                        false -> mapContent(jsonObject)
                    }
                }
                false -> null
            }
        }

        /**
         * Invalid JSON text is logged and reported as null instead of throwing.
         */
        fun create(jsonString: String): Content? {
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
