/*
 * Holds optional preferred and selected language settings and turns them into a JSON object,
 * writing only the parts that are set.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONObject

data class Language(var preferred: PreferredLanguage? = null, var selected: SelectedLanguage? = null) {
    fun toJsonObject(): JSONObject{
        val selfObject = JSONObject()
        preferred?.let {
            selfObject.put("preferred", it.toJsonObject())
        }
        selected?.let {
            selfObject.put("selected", it.toJsonObject())
        }
        // The preferred value is written a second time, in its legacy form under
        // "preferredTracks"; if neither value is set, the result is an empty object.
        preferred?.let {
            selfObject.put("preferredTracks", it.toLegacyJsonObject())
        }
        return selfObject
    }
    override fun toString(): String{
        return "Language { preferred='" + this.preferred + "', selected='" + this.selected + "' }";
    }
}
