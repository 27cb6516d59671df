/*
 * Casts each upstream value to a non-null StreamTypeInfo and emits whether its type is PrismVod,
 * so a null value fails the cast.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector

class IsPrismVodFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val streamTypeInfo = value as StreamTypeInfo
        downstream.emit(streamTypeInfo.type == StreamType.PrismVod)
    }
}
