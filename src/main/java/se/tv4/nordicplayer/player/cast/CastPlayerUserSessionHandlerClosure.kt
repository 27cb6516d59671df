/*
 * Gets a refreshed access token on demand by returning the result of the client authentication's
 * updateAccessToken.
 */
package se.tv4.nordicplayer.player.cast

import se.tv4.nordicplayer.config.ClientAuthentication

internal class CastPlayerUserSessionHandlerClosure(
    private val clientAuthentication: ClientAuthentication,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        return clientAuthentication.updateAccessToken()
    }
}
