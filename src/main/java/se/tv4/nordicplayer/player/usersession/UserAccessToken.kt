/*
 * Wraps a raw access token string in its own inline value type.
 */
package se.tv4.nordicplayer.player.usersession

@JvmInline
value class UserAccessToken(val value: String)
