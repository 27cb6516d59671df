/*
 * Suspend function object that, when invoked with a coroutine scope, emits its one stored playback
 * error on the loader's recoverable-error flow.
 */
package se.tv4.nordicplayer.ads.vmap

import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.state.PlaybackException

internal class VmapAdsLoaderAdTrackingClosure1x1(
    private val loader: VmapAdsLoader,
    private val error: PlaybackException,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loader._recoverableError.emit(error)
    }
}
