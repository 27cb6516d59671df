/*
 * Turns a nullable Long flow into a flow of presence flags by collecting upstream with
 * LocalPlayerImplSpecialInlinedMap16Collector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class LocalPlayerImplSpecialInlinedMapClosure16(
    private val upstream: Flow<Long?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LocalPlayerImplSpecialInlinedMap16Collector<Any?>(collector))
    }
}
