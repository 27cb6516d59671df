/*
 * A flow wrapper that routes the upstream boolean flow through FilterCollector, so downstream
 * collectors receive only the false values.
 */
package se.tv4.nordicplayer.analytics.nielsen

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NielsenAnalyticsProviderInvokeSuspendInlinedFilterClosure1x1(private val flow: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The upstream is re-collected on every collect call, so each collector gets its own
        // filtered subscription.
        flow.collect(FilterCollector(collector))
    }
}
