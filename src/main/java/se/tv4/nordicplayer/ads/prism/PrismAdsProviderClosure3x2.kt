/*
 * Consumes (new, old) ad break index pairs and turns each transition into end and start callbacks
 * on the provider.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.AdBreakIndex

internal class PrismAdsProviderClosure3x2(private val provider: PrismAdsProvider) : FlowCollector<Pair<AdBreakIndex?, AdBreakIndex?>> {
    override suspend fun emit(value: Pair<AdBreakIndex?, AdBreakIndex?>) {
        val newValue = value.first
        val oldValue = value.second
        // The old break ends before the new one starts, so a direct switch from break 1 to break 2
        // reports end(1) and then start(2). A null side skips its callback.
        if (oldValue != null) {
            provider.onAdBreakEnded(oldValue)
        }
        if (newValue != null) {
            provider.onAdBreakStarted(newValue)
        }
    }
}
