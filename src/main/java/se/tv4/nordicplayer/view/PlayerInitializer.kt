/*
 * Starts three coroutines as children of the given scope and returns without waiting for them, so
 * they stop when that scope is cancelled.
 */
package se.tv4.nordicplayer.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.player.Player

/**
 * Launches the coroutines that keep [NordicPlayerView] in sync with the [Player]:
 * player state observation, keep-screen-on handling and subtitle text size.
 */
internal class PlayerInitializer(private val player: Player, private val view: NordicPlayerView) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        with(scope) {
            launch {
                view.observePlayerState(player)
            }

            launch {
                // Any emission from either flow recomputes keep-screen-on from the latest pair,
                // but nothing is set until both flows have emitted once.
                combine(player.playbackState, player.isPaused) { state, isPaused -> state to isPaused }
                    .collectLatest { (state, isPaused) ->
                        view.keepScreenOn = !isPaused && state.isOngoing
                    }
            }

            launch {
                // A null track list maps to a null size, and repeated identical sizes are dropped
                // so the text size is only reapplied on a real change.
                player.languageTracks
                    .map { it?.selectedSubtitleSize }
                    .distinctUntilChanged()
                    .collectLatest { subtitleSize ->
                        view.applyTextSize(subtitleSize)
                    }
            }
        }
    }
}
