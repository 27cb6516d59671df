/*
 * Forwards recoverable playback errors from the ads provider to the collector, if a provider
 * exists.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.state.PlaybackException

internal class LocalPlayerImplSpecialInlinedFlatMapLatestClosure5 :
    suspend (FlowCollector<PlaybackException>, AdsProvider?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<PlaybackException>, adsProvider: AdsProvider?) {
        // The fallback shared flow has no replay and nothing emits into it, so no error is emitted
        // and emitAll suspends without completing.
        collector.emitAll(adsProvider?.recoverableError ?: MutableSharedFlow())
    }
}
