package se.tv4.nordicplayer.player.usersession

import se.tv4.nordicplayer.util.JwtUtils

/**
 * Internal representation of a user session. It consists of an optional
 * [UserAccessToken]. If the [UserAccessToken] exists, the [userId] can be parsed
 * out of it.
 */
data class UserSession(val accessToken: UserAccessToken? = null) {
    /**
     * An empty token string is treated like no token, so userId stays null and no parsing is
     * attempted.
     */
    val userId = accessToken?.takeIf { it.value.isNotEmpty() }?.let { JwtUtils.parseUserIdFromJwt(it.value) }
}
