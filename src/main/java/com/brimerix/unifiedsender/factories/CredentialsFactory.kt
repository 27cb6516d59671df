/*
 * Builds Credentials from JSON text or from an object. Unlike the other factories, it returns a
 * DTO for any non-null object, even an empty one, and leaves missing string fields null.
 */
package com.brimerix.unifiedsender.factories

import com.brimerix.unifiedsender.dto.Credentials
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.utils.Utils

import org.json.JSONObject

class CredentialsFactory {

    companion object {
        private val logger = Logger(this::class.java.simpleName)

        fun create(jsonObject: JSONObject?): Credentials? {
            return when (jsonObject != null) {
                // Every string field is optional. autoLogin defaults to true when the key is
                // absent or cannot be read as a boolean, so {} yields credentials with only
                // autoLogin set.
                true -> Credentials(
                    type = Utils.stringOrNull(jsonObject, "type"),
                    token = Utils.stringOrNull(jsonObject, "token"),
                    refreshToken = Utils.stringOrNull(jsonObject, "refreshToken"),
                    username = Utils.stringOrNull(jsonObject, "username"),
                    password = Utils.stringOrNull(jsonObject, "password"),
                    profileHeader = Utils.stringOrNull(jsonObject, "profileHeader"),
                    autoLogin = jsonObject.optBoolean("autoLogin", true)
                )
                false -> null
            }
        }

        /**
         * Unparseable text is logged and returns null; only a successfully parsed object reaches
         * the constructor.
         */
        fun create(jsonString: String): Credentials? {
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
