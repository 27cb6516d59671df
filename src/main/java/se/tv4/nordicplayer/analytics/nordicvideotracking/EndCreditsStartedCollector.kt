package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.EndCreditsState

/**
 * Wraps a downstream [FlowCollector] and forwards only [EndCreditsState.END_CREDITS_STARTED].
 * All other values are silently dropped.
 */
public class EndCreditsStartedCollector(
    private val downstream: FlowCollector<EndCreditsState>,
) : FlowCollector<EndCreditsState> {
    override suspend fun emit(value: EndCreditsState) {
        // Repeated END_CREDITS_STARTED values are each forwarded. Nothing here deduplicates them,
        // so downstream may act more than once.
        if (value == EndCreditsState.END_CREDITS_STARTED) downstream.emit(value)
    }
}
