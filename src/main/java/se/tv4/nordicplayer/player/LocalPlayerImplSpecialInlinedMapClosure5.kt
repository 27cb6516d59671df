/*
 * Turns a flow of playback formats into a flow of frame rates by collecting the source through
 * FrameRateCollector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalPlayerImplSpecialInlinedMapClosure5(
    private val source: Flow<PlaybackFormat?>,
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        source.collect(collector = FrameRateCollector(collector))
    }
}
