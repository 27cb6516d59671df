package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.EndCreditsState

/**
 * A [Flow] that filters [upstream] to only emit [EndCreditsState.END_CREDITS_STARTED].
 * All other state transitions are dropped. Does not delay emission.
 */
public class NordicVideoTrackingAnalyticsProviderTrackEndWhenEndCreditStartsInvokeSuspendInlinedFilterClosure2x1(
    private val upstream: Flow<EndCreditsState>,
) : Flow<EndCreditsState> {
    /**
     * Each collector gets its own wrapper, so no filtering state is shared. Upstream completion
     * and exceptions reach the caller directly.
     */
    override suspend fun collect(collector: FlowCollector<EndCreditsState>) {
        upstream.collect(EndCreditsStartedCollector(collector))
    }
}
