/*
 * Chooses the Player the UI should use from the cast connection state, switching between a cast
 * player and a local one when that state changes. The current player lives in remembered state
 * keyed on initialPlayer. On each recomposition the code compares whether the state is CONNECTED
 * with player.isCasting. If they differ, it builds a replacement from the current player, starts
 * it from the previous one in an effect, and writes it back to state once the composition is
 * applied.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.player.cast.CastConnectionState
import se.tv4.nordicplayer.player.cast.CastProviderImpl
import se.tv4.nordicplayer.player.cast.constructCastPlayer
import se.tv4.nordicplayer.player.cast.constructLocalPlayer
import se.tv4.nordicplayer.player.cast.startWithStateFrom
import se.tv4.nordicplayer.service.offline.manager.DownloadManager
import se.tv4.nordicplayer.video.PlaybackOptions

@Composable
internal fun getPlayerWithCasting(
    castConnectionState: CastConnectionState,
    initialPlayer: Player,
    castProvider: CastProviderImpl,
    basePlaybackOptions: PlaybackOptions,
    manager: DownloadManager? = null,
): Player {
    // Keyed on initialPlayer, so passing a different initialPlayer drops any switched player and
    // starts over from the new one.
    var player by remember(initialPlayer) { mutableStateOf(initialPlayer) }
    // Freeze the local player while the cast session is connecting
    if (castConnectionState == CastConnectionState.CONNECTING && !player.isCasting) {
        // Runs after the composition is applied and again on every recomposition while still
        // CONNECTING. A player that is not a LocalPlayer is left untouched.
        SideEffect {
            (player as? LocalPlayer)?.freeze()
        }
    }

    // Only CONNECTED counts as casting, so CONNECTING and every other state resolve to a local
    // player.
    val isCasting = castConnectionState == CastConnectionState.CONNECTED
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Captured before the swap so the launched effect receives the player being replaced. On first
    // composition it is the same instance as newPlayer.
    val previousPlayer = player

    // For example, CONNECTED with a local player takes the cast branch, and a disconnect while
    // casting takes the local branch. A match keeps the same instance, so the effect below is not
    // relaunched.
    val newPlayer: Player = if (isCasting == player.isCasting) {
        player
    } else if (isCasting) {
        player.constructCastPlayer(
            playerLifecycle = lifecycle,
            castProvider = castProvider,
            basePlaybackOptions = basePlaybackOptions,
        )
    } else {
        player.constructLocalPlayer(
            playerLifecycle = lifecycle,
            context = LocalContext.current,
            downloadManager = manager,
        )
    }

    LaunchedEffect(newPlayer) {
        newPlayer.startWithStateFrom(
            other = previousPlayer,
            stopOther = true,
        )
    }

    // The state write waits for SideEffect rather than happening during composition. Meanwhile
    // newPlayer is returned directly, so callers see the replacement in this same pass.
    if (player != newPlayer) {
        SideEffect { player = newPlayer }
    }
    return newPlayer
}
