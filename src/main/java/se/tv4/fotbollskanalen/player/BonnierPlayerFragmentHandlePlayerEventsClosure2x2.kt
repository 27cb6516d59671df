/*
 * Collects the player's videoAd flow and mirrors ad presence into the fragment.
 */
package se.tv4.fotbollskanalen.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class BonnierPlayerFragmentHandlePlayerEventsClosure2x2(
    private val fragment: BonnierPlayerFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.player?.videoAd?.collectLatest { ad ->
            fragment.isPlayingAd = ad != null
            fragment.onVideoAd(fragment.isPlayingAd)
        }
    }
}
