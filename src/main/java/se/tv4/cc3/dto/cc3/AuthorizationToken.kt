/*
 * Cast message with an optional token; hasAccessToken is true when value is non-null.
 */
package se.tv4.cc3.dto.cc3

data class AuthorizationToken(val value: String? = null) : SendableCastMessage {
    val hasAccessToken: Boolean = value != null
    val type = "authorizationToken"
}
