/*
 * Turns a flow of played videos into a flow of their typeIsChannel results, with null for a null
 * video. VideoChannelCollector does the work for each value.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo

internal class LocalPlayerImplSpecialInlinedMapClosure3(
    private val source: Flow<PlayVideo?>,
) : Flow<Boolean?> {
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        source.collect(collector = VideoChannelCollector(collector))
    }
}
