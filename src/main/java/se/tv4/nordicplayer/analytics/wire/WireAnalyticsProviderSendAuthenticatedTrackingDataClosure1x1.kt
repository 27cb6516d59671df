/*
 * Sends the captured tracking data through the provider's wireApi as an authenticated update
 * carrying a freshly fetched access token.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.CoroutineScope

internal class WireAnalyticsProviderSendAuthenticatedTrackingDataClosure1x1(
    private val provider: WireAnalyticsProvider,
    private val trackingData: WireTrackingData,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // A null token skips the send entirely.
        provider.fetchAccessToken()?.let { token ->
            provider.wireApi.sendUpdate(trackingData, token)
        }
    }
}
