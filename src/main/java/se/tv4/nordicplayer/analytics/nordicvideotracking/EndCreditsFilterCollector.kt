/*
 * Wraps a downstream collector and forwards only values equal to END_CREDITS_NOT_STARTED, so every
 * other end-credits state is dropped.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.EndCreditsState

class EndCreditsFilterCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A value that is not an EndCreditsState makes this cast throw ClassCastException.
        value as EndCreditsState

        if (value == EndCreditsState.END_CREDITS_NOT_STARTED) {
            collector.emit(value)
        }
    }
}
