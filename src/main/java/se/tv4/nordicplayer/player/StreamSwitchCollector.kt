/*
 * Forwards true when the value has a non-null stream switch type and false otherwise.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector

class StreamSwitchCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<StreamTypeInfo> {
    override suspend fun emit(value: StreamTypeInfo) {
        collector.emit(value.streamSwitchType != null)
    }
}
