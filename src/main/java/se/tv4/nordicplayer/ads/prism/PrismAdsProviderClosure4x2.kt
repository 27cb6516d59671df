/*
 * Consumes (new, old) pairs of break and ad indices and reports each individual ad transition to
 * the provider as end and start callbacks.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.AdReference

internal class PrismAdsProviderClosure4x2(private val provider: PrismAdsProvider) : FlowCollector<Pair<Pair<AdBreakIndex, AdIndex>?, Pair<AdBreakIndex, AdIndex>?>> {
    override suspend fun emit(value: Pair<Pair<AdBreakIndex, AdIndex>?, Pair<AdBreakIndex, AdIndex>?>) {
        val newValue = value.first
        val oldValue = value.second
        // Ending comes first: for new=(0,1) and old=(0,0), ad 0 of break 0 is reported ended, then
        // ad 1 of break 0 started.
        if (oldValue != null) {
            // Each side is rebuilt as an AdReference from its break index and ad index.
            provider.onAdEnded(AdReference(oldValue.first, oldValue.second))
        }
        if (newValue != null) {
            provider.onAdStarted(AdReference(newValue.first, newValue.second))
        }
    }
}
