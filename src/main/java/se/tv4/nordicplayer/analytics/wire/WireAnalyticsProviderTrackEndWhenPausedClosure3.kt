/*
 * Runs as a suspend function of a scope, watching the player's state flow and pairing each
 * finished state with the latest duration.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take

import se.tv4.nordicplayer.state.PlaybackState

/*
* Reports the session end once, the first time playback reaches the
* finished state, using the current content duration.
*/
internal class WireAnalyticsProviderTrackEndWhenPausedClosure3(private val provider: WireAnalyticsProvider) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val playbackState = provider.player.playbackState

        // combine waits until both flows have emitted, and take(1) stops after one event; a null
        // duration goes out as position 0 while the duration argument stays null.
        playbackState.filter { state ->
            state == PlaybackState.FINISHED
        }.combine(provider.player.contentDurationMs) { _, durationMs ->
            durationMs
        }.take(1).collectLatest { duration ->
            provider.trackEvent(WireEventType.SESSION_END, duration ?: 0L, duration)
        }
    }
}
