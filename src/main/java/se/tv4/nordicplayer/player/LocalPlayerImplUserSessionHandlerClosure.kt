/*
 * Refreshes the access token on each call by asking ClientAuthentication to update it and
 * returning the result, which may be null.
 */
package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.config.ClientAuthentication

internal class LocalPlayerImplUserSessionHandlerClosure(
    private val clientAuthentication: ClientAuthentication,
) : suspend () -> String? {
    override suspend fun invoke(): String? =
        this.clientAuthentication.updateAccessToken()
}
