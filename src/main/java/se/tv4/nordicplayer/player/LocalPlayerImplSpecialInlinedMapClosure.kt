/*
 * Presents a flow of initialisation states as a flow of optional ads providers. Each collect call
 * wraps the caller's collector in a new AdsProviderCollector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.player.LocalPlayerImpl.AdsProviderInit

internal class LocalPlayerImplSpecialInlinedMapClosure(
    private val sourceFlow: Flow<AdsProviderInit>
) : Flow<AdsProvider?> {

    override suspend fun collect(collector: FlowCollector<AdsProvider?>) {
        sourceFlow.collect(AdsProviderCollector(collector))
    }
}
