/*
 * Sends one tracking event to the backend. It waits for a device id, has the provider build the
 * payload, then sends it either through the logged-in path with auth retry or through the
 * anonymous endpoint. The call suspends until every step finishes.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import se.tv4.nordicplayer.state.requestWithAuthRetry
import se.tv4.nordicplayer.video.ContentTime

internal class NordicVideoTrackingAnalyticsProviderTrackEventClosure1x1(
    private val provider: NordicVideoTrackingAnalyticsProvider,
    private val eventType: NordicVideoTrackingEventType,
    private val position: ContentTime,
    private val duration: ContentTime?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This suspends until the device id flow emits its first non-null value. If it never does,
        // the event is never sent.
        val deviceId = provider.nordicVideoTrackingDeviceId.filterNotNull().first()
        val data = provider.prepareTrackingData(eventType, position, duration, deviceId)

        // Logged-in users go through requestWithAuthRetry, which gets the session handler.
        // Anonymous users skip authentication.
        if (provider.isUserLoggedIn) {
            val userSessionHandler = provider.player.userSessionHandler
            requestWithAuthRetry(
                userSessionHandler,
                NordicVideoTrackingAnalyticsProviderTrackEventClosure1x1x1(provider, data),
            )
        } else {
            provider.nordicVideoTrackingApi.sendAnonymousUpdate(data)
        }
    }
}
