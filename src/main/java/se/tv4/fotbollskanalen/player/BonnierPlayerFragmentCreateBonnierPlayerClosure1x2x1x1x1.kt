/*
 * Suspending block that writes an already created player into a shared MutableState, where Compose
 * readers pick it up; the scope goes unused.
 */
package se.tv4.fotbollskanalen.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.player.Player

internal class BonnierPlayerFragmentCreateBonnierPlayerClosure1x2x1x1x1(
    private val initPlayer: Player,
    private val currentPlayer: MutableState<Player?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        currentPlayer.value = initPlayer
    }
}
