/*
 * Flow of end-credits states that routes each collection of upstream through
 * EndCreditsFilterCollector. Only END_CREDITS_NOT_STARTED values pass, and other states are
 * dropped rather than changed.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.EndCreditsState

class NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedInvokeSuspendInlinedFilterClosure2x1(
    private val upstream: Flow<EndCreditsState>,
) : Flow<EndCreditsState> {
    override suspend fun collect(collector: FlowCollector<EndCreditsState>) {
        upstream.collect(EndCreditsFilterCollector(collector))
    }
}
