package com.brimerix.unifiedsender.mappers

import org.json.JSONObject

class CustomDataMapper {

    companion object {
        /**
         * Keys that are excluded from the customData object.
         */
        private val exclude = listOf(
                "advertisement",
                "audioLanguage",
                "credentials",
                "content",
                "contentId",
                "countryCode",
                "deviceInfo",
                "jwt",
                "language",
                "position",
                "preferredRegionalChannels",
                "preferredTracks",
                "regionalChannels",
                "service",
                "serviceCountry",
                "subtitleLanguage",
                "tracking"
        )

        /**
         * Keys that are meant to be included in the customData object.
         */
        private val include = listOf(
                "isPlayingAd",
                "programId",
                "startOver",
                "startOverStartTime"
        )

        /**
         * Function to map unknown jsonObject instances to a corresponding [JSONObject]
         * It is expected that these will be transformed to/from JSON strings
         *
         * @param jsonObject The source object whose non-excluded keys are copied
         * @return The corresponding [JSONObject] or an empty [JSONObject]
         */
        fun mapUnknown(jsonObject: JSONObject?): JSONObject {
            val customData = JSONObject()

            // A null input gives an empty object, never null.
            if (jsonObject == null) {
                return customData
            }

            // Only top-level keys are filtered. A nested object is carried over as a single value
            // with its inner keys untouched.
            jsonObject.keys().forEach { key ->
                if (!exclude.contains(key)) {
                    customData.put(key, jsonObject.get(key))
                }
            }

            return customData
        }
    }
}
