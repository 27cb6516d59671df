/*
 * Sends the captured tracking data through the provider's wireApi as an anonymous update, with no
 * token; the CoroutineScope argument is ignored.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.CoroutineScope

internal class WireAnalyticsProviderSendAnonymousTrackingDataClosure1x1(
    private val provider: WireAnalyticsProvider,
    private val trackingData: WireTrackingData,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        provider.wireApi.sendAnonymousUpdate(trackingData)
    }
}
