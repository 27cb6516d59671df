/*
 * Sends each pair to the provider as a session-start event, with first as position and second as
 * duration.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.FlowCollector

internal class WireAnalyticsProviderTrackStartAndProgressWhenResumedClosure2x1(private val provider: WireAnalyticsProvider): FlowCollector<Pair<Long, Long>> {
    override suspend fun emit(info: Pair<Long, Long>) {
        val (position, duration) = info
        provider.trackEvent(WireEventType.SESSION_START, position, duration)
    }
}
