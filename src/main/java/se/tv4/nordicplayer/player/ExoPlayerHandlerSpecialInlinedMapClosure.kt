/*
 * Cold flow that maps each StreamTypeInfo to whether a stream switch type is set, collecting
 * upstream again for each collector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExoPlayerHandlerSpecialInlinedMapClosure(
    private val upstream: Flow<StreamTypeInfo>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StreamSwitchCollector(collector))
    }
}
