/*
 * Wraps a flow of end-credits states.
 */
package se.tv4.nordicplayer.analytics.npaw

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.state.EndCreditsState

// Passes on only states in which the end credits have started.
class NpawAnalyticsProviderInvokeSuspendInlinedFilterClosure9x1(
    private val source: Flow<EndCreditsState>,
) : Flow<EndCreditsState> {
    /**
     * The flow is cold, so each collect call collects the source again. Emission happens inside
     * the source's collector, so a slow downstream suspends the source.
     */
    override suspend fun collect(collector: FlowCollector<EndCreditsState>) {
        source.collect { endCreditsState ->
            if (endCreditsState != EndCreditsState.END_CREDITS_NOT_STARTED) {
                collector.emit(endCreditsState)
            }
        }
    }
}
