/*
 * Runs a delayed seek on the cast player as a coroutine body.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits [delayBeforeSeekingMs] and then seeks to [positionMs].
 */
internal class CastPlayerSeekClosure(
    private val delayBeforeSeekingMs: Long,
    private val player: CastPlayer,
    private val positionMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay suspends, so cancelling the coroutine during the wait means executeSeek is never
        // called.
        delay(delayBeforeSeekingMs)
        player.executeSeek(positionMs)
    }
}
