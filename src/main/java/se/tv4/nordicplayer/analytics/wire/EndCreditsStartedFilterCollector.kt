/*
 * Forwards to the wrapped collector only values equal to EndCreditsState.END_CREDITS_STARTED and
 * silently drops every other emission.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.state.EndCreditsState

internal class EndCreditsStartedFilterCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if(value == EndCreditsState.END_CREDITS_STARTED) collector.emit(value)
    }
}
