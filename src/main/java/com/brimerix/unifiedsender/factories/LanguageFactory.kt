/*
 * Parses language settings from JSON into a Language with an optional preferred part and an
 * optional selected part. The preferred part holds lists of audio and text values; the selected
 * part holds single audio and text values. Each part is built only when it has at least one usable
 * value, and the result is null when neither part exists, so callers never receive an empty
 * Language. create(String) parses the text first and maps parse failures to null.
 */
package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.Language
import com.brimerix.unifiedsender.dto.PreferredLanguage
import com.brimerix.unifiedsender.dto.SelectedLanguage
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.utils.Utils

import org.json.JSONObject

class LanguageFactory {

    companion object {
        private val logger = Logger(this::class.java.simpleName)

        fun create(jsonObject: JSONObject?): Language? {
            return when (jsonObject != null) {
                true -> {
                    var preferredLanguage: PreferredLanguage? = null
                    var selectedLanguage: SelectedLanguage? = null

                    // Blank array entries are dropped, and a list left empty becomes null, so ["",
                    // " "] counts the same as a missing array.
                    jsonObject.optJSONObject("preferred")?.let { preferred ->
                        val audio: List<String>? = preferred.optJSONArray("audio")?.let {
                            val values = mutableListOf<String>()
                            for (i in 0 until it.length()) {
                                it.optString(i)?.let { value ->
                                    if (value.isNotBlank()) {
                                        values.add(value)
                                    }
                                }
                            }
                            if (values.size != 0) values else null
                        }

                        val text: List<String>? = preferred.optJSONArray("text")?.let {
                            val values = mutableListOf<String>()
                            for (i in 0 until it.length()) {
                                it.optString(i)?.let { value ->
                                    if (value.isNotBlank()) {
                                        values.add(value)
                                    }
                                }
                            }
                            if (values.size != 0) values else null
                        }

                        // A PreferredLanguage exists only when audio or text has an entry; for
                        // example, audio ["en"] with no text gives PreferredLanguage(["en"],
                        // null).
                        if (audio != null || text != null) {
                            preferredLanguage = PreferredLanguage(audio, text)
                        }
                    }

                    // Selected values are single strings read through Utils.stringOrNull, not
                    // arrays like the preferred ones.
                    jsonObject.optJSONObject("selected")?.let { selected ->
                        val audio = Utils.stringOrNull(selected, "audio")
                        val text = Utils.stringOrNull(selected, "text")

                        if (audio != null || text != null) {
                            selectedLanguage = SelectedLanguage(audio, text)
                        }
                    }

                    // An object with neither section, or with sections that hold no usable values,
                    // returns null from create here.
                    return when (preferredLanguage != null || selectedLanguage != null) {
                        true -> Language(preferredLanguage, selectedLanguage)
                        false -> null
                    }
                }
                false -> null
            }
        }

        fun create(jsonString: String): Language? {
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
