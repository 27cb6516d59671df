package se.tv4.nordicplayer.analytics.nordicvideotracking

import se.tv4.nordicplayer.state.UnauthorizedException

/**
 * Anonymous updates carry no user token. Logged-in updates need one and throw
 * UnauthorizedException when it is invalid.
 */
interface NordicVideoTrackingApi {
    /**
     * Sends a tracking data update for anonymous users.
     *
     * @param data Tracking data to send.
     */
    suspend fun sendAnonymousUpdate(data: NordicVideoTrackingData)

    /**
     * Sends a tracking data update for a logged in user.
     *
     * @param data Tracking data to send.
     * @param userToken Token to identify the logged in user.
     * @throws UnauthorizedException When [userToken] is invalid.
     */
    @Throws(UnauthorizedException::class)
    suspend fun sendUpdate(data: NordicVideoTrackingData, userToken: String)
}
