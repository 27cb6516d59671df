/*
 * Reacts to every ad state change, but only a stitched ongoing ad with a known raw position leads
 * to quartile tracking on the provider.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState

/** Fires quartile events while a stitched ad is playing. */
internal class PrismAdsProviderClosure2x1(private val provider: PrismAdsProvider) : FlowCollector<InternalAdState> {
    override suspend fun emit(value: InternalAdState) {
        // All other states do nothing, so no quartile event can fire outside an ongoing ad.
        when (value) {
            InternalAdState.NoOngoingAd,
            InternalAdState.Uninitialized,
            is InternalAdState.FillerAd,
            is InternalAdState.NonStitchedAdBreak -> Unit

            is InternalAdState.OngoingAd -> {
                val rawPosition = value.rawPosition
                // Without a raw position, progress through the creative can't be measured, so this
                // update is skipped.
                if (rawPosition != null) {
                    // The break index serves both as an argument and as the key that picks the
                    // matching break from provider.adBreaks.
                    provider.fireQuartileEvents(
                        value.ad.adBreak.index,
                        value.ad.creativeIndex,
                        provider.adBreaks.value[value.ad.adBreak.index.value],
                        rawPosition
                    )
                }
            }
        }
    }
}
