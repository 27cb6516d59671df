package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.dto.Credentials
import com.brimerix.unifiedsender.dto.Language
import com.brimerix.unifiedsender.dto.request.Load
import com.brimerix.unifiedsender.dto.request.LoadAdvertisement
import com.brimerix.unifiedsender.dto.request.LoadTracking
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.utils.Utils
import org.json.JSONObject

/**
 * Factory for [Load].
 */
class LoadRequestFactory {
    /**
     * Companion object for [LoadRequestFactory].
     */
    companion object {
        private val logger = Logger(this::class.java.simpleName)

        /**
         * Create [Load] using [content].
         *
         * @param[content] [Content] to use for creating [Load].
         */
        fun create(content: Content): Load? = Load(content)

        /**
         * Create [Load] using [content], [advertisement], [credentials], [language], [tracking], [currentTime] and [auxiliaryData].
         *
         * @param[content] [Content] to use for creating [Load].
         * @param[advertisement] [LoadAdvertisement] to use for creating [Load].
         * @param[credentials] [Credentials] to use for creating [Load].
         * @param[language] [Language] to use for creating [Load].
         * @param[tracking] [LoadTracking] to use for creating [Load].
         * @param[currentTime] Asset current time parameter to use for creating [Load].
         * @param[auxiliaryData] Auxiliary data to use for creating [Load].
         */
        fun create(content: Content,
                   advertisement: LoadAdvertisement? = null,
                   credentials: Credentials? = null,
                   language: Language? = null,
                   tracking: LoadTracking? = null,
                   currentTime: Double? = null,
                   auxiliaryData: JSONObject): Load? = Load(content, advertisement, credentials, language, tracking, true, currentTime, auxiliaryData)

        /**
         * Create [Load] using [jsonObject].
         *
         * @param[jsonObject] Json object to use in creating [Load].
         */
        fun create(jsonObject: JSONObject): Load? {
            // The request is null unless "content" exists and ContentFactory accepts it; a Load is
            // never built without content.
            if(jsonObject.has("content")) {
                val content = ContentFactory.create(jsonObject.getJSONObject("content"))
                if (content != null) {
                    // The optional sections use optJSONObject, which gives null when a key is
                    // missing or holds a non-object, so absent sections reach each factory as
                    // null.
                    val advertisement = LoadAdvertisementFactory.create(jsonObject.optJSONObject("advertisement"))
                    val credentials = CredentialsFactory.create(jsonObject.optJSONObject("credentials"))
                    val language = LanguageFactory.create(jsonObject.optJSONObject("language"))
                    val tracking = LoadTrackingFactory.create(jsonObject.optJSONObject("tracking"))
                    // Autoplay falls back to true when the key is missing or not a boolean,
                    // matching the typed overload, which always passes true.
                    val autoplay = jsonObject.optBoolean("autoplay", true)
                    val currentTime = Utils.doubleOrNull(jsonObject, "currentTime")
                    val auxiliaryData = jsonObject.optJSONObject("auxiliaryData")

                    return Load(content, advertisement, credentials, language, tracking, autoplay, currentTime, auxiliaryData)
                }
            }
            return null
        }

        /**
         * Create [Load] using [jsonString].
         *
         * @param[jsonString] Json string to use in creating [Load].
         */
        fun create(jsonString: String): Load? {
            // Malformed text is logged and turned into null instead of throwing, so callers only
            // need a null check.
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
