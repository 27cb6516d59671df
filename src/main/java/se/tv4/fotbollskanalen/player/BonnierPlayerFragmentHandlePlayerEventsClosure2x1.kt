/*
 * Suspending block that collects the fragment's player error flow, handing each non-null error to
 * the supplied handler.
 */
package se.tv4.fotbollskanalen.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import se.tv4.nordicplayer.state.PlaybackException

internal class BonnierPlayerFragmentHandlePlayerEventsClosure2x1(
    private val fragment: BonnierPlayerFragment,
    private val handleError: (PlaybackException) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no player, nothing is collected and the block returns immediately.
        fragment.player?.error?.collectLatest { error -> error?.let { handleError(it) } }
    }
}
