/*
 * Assembles the customData JSON sent with a load request. It adds generic sections from the Load's
 * advertisement, credentials, language and tracking, then a content object rebuilt from the Load's
 * content. Finally it merges the Load's own auxiliary keys at the top level. A null Load yields an
 * empty object.
 */
package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.request.Load

import org.json.JSONObject

class CustomDataFactory {

    companion object {
        /**
         * Each optional section is added only when present and is serialized by its own
         * toJsonObject.
         */
        private fun mapGenericCustomData(load: Load): JSONObject {
            val customData = JSONObject()

            load.advertisement?.let {
                customData.put("advertisement", it.toJsonObject())
            }

            load.credentials?.let {
                customData.put("credentials", it.toJsonObject())
            }

            load.language?.let {
                customData.put("language", it.toJsonObject())
            }

            load.tracking?.let {
                customData.put("tracking", it.toJsonObject())
            }

            return customData
        }

        fun create(load: Load?): JSONObject {

            load ?: return JSONObject()

            val customData = mapGenericCustomData(load)

            val contentJsonObject = JSONObject()
            contentJsonObject.put("accessControl", load.content.accessControl)
            contentJsonObject.put("contentId", load.content.contentId)
            contentJsonObject.put("contentType", load.content.contentType)
            contentJsonObject.put("serviceCountry", load.content.serviceCountry)
            contentJsonObject.put("watchMode", load.content.watchMode)
            // The content's auxiliaryData is nested inside "content"; the Load's separate
            // auxiliaryData is merged at the top level further down.
            if (load.content.auxiliaryData != null) {
                contentJsonObject.put("auxiliaryData", load.content.auxiliaryData)
            }

            // An empty regional channel map is left out entirely rather than written as {}.
            if (load.content.regionalChannels != null && load.content.regionalChannels!!.isNotEmpty()) {
                val regionalChannels = JSONObject()
                for (key in load.content.regionalChannels!!.keys) {
                    regionalChannels.put(key, load.content.regionalChannels!![key])
                }

                contentJsonObject.put("regionalChannels", regionalChannels)
            }

            customData.put("content", contentJsonObject)

            // These keys are merged last, so a key such as "content" or "credentials" here
            // replaces the section built above, because put overwrites existing keys.
            load.auxiliaryData?.let {
                for (key in it.keys()) {
                    customData.put(key, it[key])
                }
            }

            return customData
        }
    }

}
