package se.tv4.nordicplayer.analytics.nordicvideotracking

import se.tv4.nordicplayer.player.usersession.UserAccessToken

/**
 * Sends a tracking update with the user's access token, or an empty string when there is none.
 */
internal class NordicVideoTrackingAnalyticsProviderTrackEventClosure1x1x1(
    private val provider: NordicVideoTrackingAnalyticsProvider,
    private val trackingData: NordicVideoTrackingData,
) : suspend (UserAccessToken?) -> Unit {
    /**
     * A missing token does not stop the update. It is still sent, with an empty string in place of
     * the token value.
     */
    override suspend fun invoke(accessToken: UserAccessToken?) {
        provider.nordicVideoTrackingApi.sendUpdate(
            trackingData,
            accessToken?.value.orEmpty(),
        )
    }
}
