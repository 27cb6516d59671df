/*
 * Wraps another flow, and each collection of it runs a fresh filtered collection of that flow into
 * the given collector.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

import se.tv4.nordicplayer.state.EndCreditsState

// Passes on only the values emitted while the end credits have not started.
class WireAnalyticsProviderTrackStartAndProgressWhenResumedInvokeSuspendInlinedFilterClosure2x1(
    private val flow: Flow<Pair<Pair<Long, Long>, EndCreditsState>>
) : Flow<Pair<Pair<Long, Long>, EndCreditsState>> {
    override suspend fun collect(collector: FlowCollector<Pair<Pair<Long, Long>, EndCreditsState>>) {
        flow.filter {
            // Only the exact END_CREDITS_NOT_STARTED value passes, and the position and duration
            // pair is never checked.
            it.second == EndCreditsState.END_CREDITS_NOT_STARTED
        }.collect(collector)
    }
}
