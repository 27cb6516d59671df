package se.tv4.nordicplayer.util

import android.util.Base64
import org.json.JSONObject
import timber.log.Timber

object JwtUtils {

    /**
     * Attempts to parse `uid` from JWT without any verification
     */
    fun parseUserIdFromJwt(accessToken: String): String? {
        // The payload is read as-is: the signature is never checked, so the uid is only as
        // reliable as the token's source.
        val json = decodeJwt(accessToken)
        if (json != null) {
            // optString gives an empty string when uid is absent, so an empty uid counts as
            // missing.
            val userId = JSONObject(json).optString("uid")
            if (userId.isNotEmpty()) {
                return userId
            }
        }

        return null
    }

    // Decodes the payload part of the token, or returns null if it is missing or not valid Base64
    private fun decodeJwt(accessToken: String): String? {
        // Keeps the text between the first and second dot; a token with no dot yields an empty
        // string.
        val jwtBase64 = accessToken.substringAfter('.', "").substringBefore('.')
        if (jwtBase64.isEmpty()) return null

        return try {
            Base64.decode(jwtBase64, Base64.URL_SAFE or Base64.NO_WRAP).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            Timber.e(e, "JWT token parse error")
            null
        }
    }
}
