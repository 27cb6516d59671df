/*
 * Wraps an EndCreditsState flow so each collect collects the source and passes downstream only
 * END_CREDITS_STARTED values, via EndCreditsStartedFilterCollector.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.state.EndCreditsState

internal class WireAnalyticsProviderTrackEndWhenEndCreditStartsInvokeSuspendInlinedFilterClosure2x1(private val flow: Flow<EndCreditsState>) : Flow<EndCreditsState> {
    override suspend fun collect(collector: FlowCollector<EndCreditsState>) {
        flow.collect(EndCreditsStartedFilterCollector(collector))
    }
}
