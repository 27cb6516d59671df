/*
 * Maps each ad state to its ongoing ad as an optional VideoAd by wrapping each collector in a
 * VideoAdCollector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState

internal class LocalPlayerImplSpecialInlinedMapClosure11(
    private val sourceFlow: Flow<InternalAdState>
) : Flow<VideoAd?> {

    override suspend fun collect(collector: FlowCollector<VideoAd?>) {
        sourceFlow.collect(VideoAdCollector(collector))
    }
}
