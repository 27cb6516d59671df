package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.CoroutineScope

import se.tv4.nordicplayer.util.repeatWhenStopped

/**
 * A coroutine that cancels the ad immunity jobs each time the lifecycle is stopped.
 */
internal class SsaiSessionHandlerClosure1x1(
    private val handler: SsaiSessionHandler
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler.lifecycle.lifecycle.repeatWhenStopped {
            // Cancel the jobs that update ad immunity information.
            handler.adImmunityUpdateJob?.cancel()
            // The job fields are cancelled but kept; the null-safe calls skip jobs that were never
            // started.
            handler.checkFinishedAdBreaksForImmunityJob?.cancel()
        }
    }
}
