/*
 * Maps a flow of ads providers to a flow of their types.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderType

internal class LocalPlayerImplSpecialInlinedMapClosure8(
    private val flow: Flow<AdsProvider?>,
) : Flow<AdsProviderType?> {

    override suspend fun collect(collector: FlowCollector<AdsProviderType?>) {
        // A null provider emits null instead of being dropped, so every upstream value yields one
        // emission.
        flow.collect { adsProvider ->
            collector.emit(adsProvider?.type)
        }
    }
}
