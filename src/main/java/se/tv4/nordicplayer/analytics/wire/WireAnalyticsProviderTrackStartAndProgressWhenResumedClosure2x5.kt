/*
 * Sends each pair as a progress event, passing only the inner position and duration and ignoring
 * the end-credits state.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.state.EndCreditsState

internal class WireAnalyticsProviderTrackStartAndProgressWhenResumedClosure2x5(private val provider: WireAnalyticsProvider): FlowCollector<Pair<Pair<Long, Long>, EndCreditsState>> {
    override suspend fun emit(info: Pair<Pair<Long, Long>, EndCreditsState>) {
        val (position, duration) = info.first
        provider.trackEvent(WireEventType.PROGRESS, position, duration)
    }
}
