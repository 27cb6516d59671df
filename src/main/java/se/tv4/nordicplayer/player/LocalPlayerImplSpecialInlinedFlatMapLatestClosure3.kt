/*
 * Forwards the ads provider's remaining ad immunity time in milliseconds, or a single null when no
 * provider exists.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider

internal class LocalPlayerImplSpecialInlinedFlatMapLatestClosure3 :
    suspend (FlowCollector<Long?>, AdsProvider?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Long?>, adsProvider: AdsProvider?) {
        // The fallback state flow holds null and never completes, so the collector suspends here
        // after receiving it.
        collector.emitAll(adsProvider?.adImmunityRemainingMs ?: MutableStateFlow(null))
    }
}
