/*
 * Maps each ad state from sourceFlow to an optional NonInsertedVideoAd by wrapping each collector
 * in a NonInsertedVideoAdCollector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState

internal class LocalPlayerImplSpecialInlinedMapClosure10(
    private val sourceFlow: Flow<InternalAdState>
) : Flow<NonInsertedVideoAd?> {

    override suspend fun collect(collector: FlowCollector<NonInsertedVideoAd?>) {
        sourceFlow.collect(NonInsertedVideoAdCollector(collector))
    }
}
