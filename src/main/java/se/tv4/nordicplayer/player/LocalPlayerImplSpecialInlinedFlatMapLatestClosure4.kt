/*
 * Chooses an ad state stream based on how far ads provider setup has got, and forwards it to the
 * collector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import se.tv4.nordicplayer.ads.InternalAdState

internal class LocalPlayerImplSpecialInlinedFlatMapLatestClosure4 :
    suspend (FlowCollector<InternalAdState>, LocalPlayerImpl.AdsProviderInit) -> Unit {

    override suspend fun invoke(collector: FlowCollector<InternalAdState>, adsProviderInit: LocalPlayerImpl.AdsProviderInit) {
        collector.emitAll(
            when (adsProviderInit) {
                is LocalPlayerImpl.AdsProviderInit.AdsProviderReady -> adsProviderInit.adsProvider.adState
                // A missing provider emits one NoOngoingAd and completes, so playback reads as
                // having no ad.
                LocalPlayerImpl.AdsProviderInit.NoAdsProvider -> flowOf(InternalAdState.NoOngoingAd)
                // Setup that has not finished emits one Uninitialized state and completes.
                LocalPlayerImpl.AdsProviderInit.Uninitialized -> flowOf(InternalAdState.Uninitialized)
            }
        )
    }
}
