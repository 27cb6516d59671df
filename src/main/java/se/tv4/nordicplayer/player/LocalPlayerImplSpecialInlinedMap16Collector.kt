/*
 * Emits true downstream for each non-null Long and false for each null value.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector

public class LocalPlayerImplSpecialInlinedMap16Collector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        downstream.emit(value != null)
    }
}
