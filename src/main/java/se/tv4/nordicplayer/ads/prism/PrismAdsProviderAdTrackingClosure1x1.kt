/*
 * A suspending function object that, when run in a coroutine, emits the held playback error on the
 * provider's recoverable-error flow.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.state.PlaybackException

internal class PrismAdsProviderAdTrackingClosure1x1(
    private val provider: PrismAdsProvider,
    private val error: PlaybackException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        provider._recoverableError.emit(error)
    }
}
