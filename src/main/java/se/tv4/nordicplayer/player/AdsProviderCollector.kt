/*
 * Converts each ads provider initialisation state into the provider it carries, or null otherwise,
 * and passes the result to the downstream collector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.player.LocalPlayerImpl.AdsProviderInit

internal class AdsProviderCollector(
    private val downstream: FlowCollector<AdsProvider?>
) : FlowCollector<AdsProviderInit> {

    override suspend fun emit(value: AdsProviderInit) {
        // Uninitialized and NoAdsProvider both become null, so downstream cannot tell them apart.
        val result = when (value) {
            AdsProviderInit.Uninitialized,
            AdsProviderInit.NoAdsProvider -> null
            is AdsProviderInit.AdsProviderReady -> value.adsProvider
        }
        downstream.emit(result)
    }
}
