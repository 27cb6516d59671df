package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.PlaybackState

/**
 * A [Flow] that filters [upstream] to only emit [PlaybackState.FINISHED].
 * All other states are dropped. Does not delay emission.
 */
public class NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedInvokeSuspendInlinedFilterClosure3x1(
    private val upstream: Flow<PlaybackState>,
) : Flow<PlaybackState> {
    /**
     * Every collect call wraps its own collector and starts a new collection of upstream. Upstream
     * completion and exceptions pass straight through.
     */
    override suspend fun collect(collector: FlowCollector<PlaybackState>) {
        upstream.collect(BackgroundedFinishedCollector(collector))
    }
}
