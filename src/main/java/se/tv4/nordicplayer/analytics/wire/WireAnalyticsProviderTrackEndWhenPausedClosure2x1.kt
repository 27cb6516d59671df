/*
 * Reports SESSION_END to the provider for every pair emitted, passing the first value as position
 * and the possibly null second as duration.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.FlowCollector

internal class WireAnalyticsProviderTrackEndWhenPausedClosure2x1(
    private val provider: WireAnalyticsProvider,
) : FlowCollector<Pair<Long, Long?>> {
    override suspend fun emit(value: Pair<Long, Long?>) {
        val (position, duration) = value
        provider.trackEvent(WireEventType.SESSION_END, position, duration)
    }
}
