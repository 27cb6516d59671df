/*
 * Turns a flow of playback states into a Boolean flow of whether playback is ongoing. Each collect
 * call collects the source again through PlaybackOngoingCollector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.PlaybackState

internal class LocalPlayerImplSpecialInlinedMapClosure22(
    private val source: Flow<PlaybackState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(collector = PlaybackOngoingCollector(collector))
    }
}
