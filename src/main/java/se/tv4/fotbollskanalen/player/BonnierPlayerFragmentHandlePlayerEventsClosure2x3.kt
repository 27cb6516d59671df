/*
 * Forwards each audio volume value from the fragment's player to a separate collector. It runs as
 * a suspend block in a coroutine scope.
 */
package se.tv4.fotbollskanalen.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class BonnierPlayerFragmentHandlePlayerEventsClosure2x3(
    private val fragment: BonnierPlayerFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // If the player or its volume flow is null, nothing is collected and the block returns at
        // once.
        fragment.player?.audioVolume?.collectLatest(BonnierPlayerFragmentHandlePlayerEventsClosure2x3x1(fragment))
    }
}
