/*
 * A FlowCollector decorator: each true emission is swallowed, so the wrapped collector receives
 * only the false values, in their upstream order.
 */
package se.tv4.nordicplayer.analytics.nielsen

import kotlinx.coroutines.flow.FlowCollector

// Forwards only false values.
class FilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            collector.emit(value)
        }
    }
}
