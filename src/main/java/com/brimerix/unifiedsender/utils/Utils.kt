package com.brimerix.unifiedsender.utils

import android.content.Intent
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.brimerix.unifiedsender.constants.StreamTypes
import org.json.JSONException
import org.json.JSONObject

object Utils {
    /**
     * The value of [key] as a string, or null when the key is missing or null.
     */
    fun stringOrNull(jsonObject: JSONObject, key: String): String? {
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null
        }
        return jsonObject.optString(key)
    }

    /**
     * The value of [key] as an int, or null when the key is missing, null or not a number.
     */
    fun intOrNull(jsonObject: JSONObject, key: String): Int? {
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null
        }
        return try {
            jsonObject.getInt(key)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * The value of [key] as a double, or null when the key is missing, null or not a number.
     */
    fun doubleOrNull(jsonObject: JSONObject, key: String): Double? {
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null
        }
        return try {
            jsonObject.getDouble(key)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * The value of [key] as a boolean, or null when the key is missing, null or not a boolean.
     */
    fun booleanOrNull(jsonObject: JSONObject, key: String): Boolean? {
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null
        }
        return try {
            jsonObject.getBoolean(key)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Whether a stream of [streamType] follows a live broadcast, so its seekable range moves with playback.
     */
    fun isStreamTypeLive(streamType: StreamTypes): Boolean {
        return streamType == StreamTypes.Live || streamType == StreamTypes.Dvr || streamType == StreamTypes.StartOver
    }

    /**
     * An intent that starts a cast session on the device of [route], or null when the route has no cast device.
     */
    fun createCastIntent(route: MediaRouter.RouteInfo): Intent? {
        val extras = route.extras ?: return null
        CastDevice.getFromBundle(extras) ?: return null
        return Intent().putExtras(extras)
    }
}
