/*
 * Turns a flow of playback formats into their bitrates in kbps.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalPlayerImplSpecialInlinedMapClosure6(
    private val flow: Flow<PlaybackFormat?>,
) : Flow<Long?> {

    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each upstream format emits one value, and null formats emit null.
        flow.collect { playbackFormat ->
            collector.emit(playbackFormat?.bitrateKbps)
        }
    }
}
