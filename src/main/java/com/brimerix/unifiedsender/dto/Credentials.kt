/*
 * Holds login details and builds a JSON object from only the non-blank string fields plus
 * autoLogin, while toString masks the secret values.
 */
package com.brimerix.unifiedsender.dto

import org.json.JSONException
import org.json.JSONObject

data class Credentials(
    var type: String? = null,
    var token: String? = null,
    var refreshToken: String? = null,
    var username: String? = null,
    var password: String? = null,
    var profileHeader: String? = null,
    var autoLogin: Boolean = true,
)
{

    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val json = JSONObject()

        // isNullOrBlank also drops empty and whitespace-only strings, so a blank value never
        // reaches the JSON.
        if (!this.type.isNullOrBlank()) {
            json.put("type", this.type)
        }

        if (!this.token.isNullOrBlank()) {
            // The same token value is written under two keys, "jwt" and "token".
            json.put("jwt", this.token)
            json.put("token", this.token)
        }

        if (!this.refreshToken.isNullOrBlank()) {
            json.put("refreshToken", this.refreshToken)
        }

        if (!this.username.isNullOrBlank()) {
            json.put("username", this.username)
        }

        if (!this.password.isNullOrBlank()) {
            json.put("password", this.password)
        }

        if (!this.profileHeader.isNullOrBlank()) {
            json.put("profileHeader", this.profileHeader)
        }

        // autoLogin is non-null and defaults to true, so it is always present in the output.
        json.put("autoLogin", this.autoLogin)

        return json
    }

    override fun toString(): String {
        return "Credentials(" +
                "type=$type, " +
                "token=${if (token == null) null else "***"}, " +
                "refreshToken=${if (refreshToken == null) null else "***"}, " +
                "username=$username, " +
                "password=${if (password == null) null else "***"}, " +
                "profileHeader=$profileHeader, " +
                "autoLogin=$autoLogin" +
                ")"
    }

}
