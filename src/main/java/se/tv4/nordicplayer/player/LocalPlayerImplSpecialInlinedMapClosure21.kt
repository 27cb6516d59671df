/*
 * Wraps an untyped upstream flow so that collecting it routes every emission through
 * HasVideoAdFlowCollector, yielding one Boolean per upstream value.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalPlayerImplSpecialInlinedMapClosure21(private val upstream: Flow<*>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HasVideoAdFlowCollector(collector))
    }
}
