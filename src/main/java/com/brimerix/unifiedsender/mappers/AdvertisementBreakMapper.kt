package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.dto.Advertisement
import com.brimerix.unifiedsender.dto.AdvertisementBreak
import org.json.JSONArray

class AdvertisementBreakMapper {

    companion object {
        /**
         * Map json into corresponding [Advertisement] instances, skipping entries that are not objects.
         *
         * @param jsonArray The json array of advertisements
         * @return a corresponding [List] of [Advertisement] or `null`
         */
        fun mapAdvertisements(jsonArray: JSONArray?): List<Advertisement>? {
            // A null array yields null, while an empty array yields an empty list because
            // IntRange(0, -1) has no elements.
            val list = jsonArray?.let {
                // mapNotNull drops entries that are not objects, so the result can be shorter than
                // the array and indexes need not line up.
                IntRange(0, it.length() - 1).mapNotNull { index ->
                    val jsonObject = it.optJSONObject(index)
                    jsonObject?.let {
                        // optString gives an empty string for a missing key, so absent text fields
                        // are never null.
                        val idValue = it.optString("id")
                        // A missing or non-numeric duration becomes 0.0.
                        val durationValue = it.optDouble("duration", 0.0)
                        val nameValue = it.optString("name")
                        val titleValue = it.optString("title")
                        Advertisement(idValue, durationValue, nameValue, titleValue)
                    }
                }
            }
            return list
        }

        /**
         * Map json into corresponding [AdvertisementBreak] instances, skipping entries that are not objects.
         *
         * @param jsonArray The json array of advertisement breaks
         * @return a corresponding [List] of [AdvertisementBreak] or `null`
         */
        fun map(jsonArray: JSONArray?): List<AdvertisementBreak>? {
            val list = jsonArray?.let {
                IntRange(0, it.length() - 1).mapNotNull { index ->
                    val jsonObject = it.optJSONObject(index)
                    jsonObject?.let {
                        val activeValue = it.optBoolean("active", false)
                        // A missing or non-array "advertisements" value makes optJSONArray return
                        // null, so the break's advertisements are null rather than an empty list.
                        val advertisementsValue = mapAdvertisements(it.optJSONArray("advertisements"))
                        val completionValue = it.optDouble("completion", 0.0)
                        val durationValue = it.optDouble("duration", 0.0)
                        val embeddedValue = it.optBoolean("embedded", false)
                        val idValue = it.optString("id")
                        val positionValue = it.optDouble("position", 0.0)
                        val watchedValue = it.optBoolean("watched", false)
                        AdvertisementBreak(activeValue, advertisementsValue, completionValue, durationValue, embeddedValue, idValue, positionValue, watchedValue)
                    }
                }
            }
            return list
        }
    }
}
