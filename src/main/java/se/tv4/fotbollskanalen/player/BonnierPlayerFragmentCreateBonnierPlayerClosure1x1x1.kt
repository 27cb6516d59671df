/*
 * Suspending block that builds a player and video service and stores both in shared MutableState
 * holders, where Compose readers pick them up.
 */
package se.tv4.fotbollskanalen.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.service.VideoService

internal class BonnierPlayerFragmentCreateBonnierPlayerClosure1x1x1(
    private val fragment: BonnierPlayerFragment,
    private val initialisedPlayer: MutableState<Player?>,
    private val currentVideoService: MutableState<VideoService?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // requireContext throws IllegalStateException when the fragment is detached, so this block
        // must only run while it is attached.
        val context = fragment.requireContext()
        val (player, videoService) = fragment.createPlayer(context, !fragment.startMuted)
        initialisedPlayer.value = player
        currentVideoService.value = videoService
    }
}
