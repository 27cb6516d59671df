/*
 * Each time the handler's lifecycle reaches RESUMED, starts the ad immunity update job and then
 * the ongoing ad break check job.
 */
package se.tv4.nordicplayer.player.ssai

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine that, while lifecycle is resumed, starts all ad-related jobs.
 */
internal class SsaiSessionHandlerClosure1x2(
    private val handler: SsaiSessionHandler
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The block is cancelled when the lifecycle falls below RESUMED, and this call suspends
        // until the lifecycle is destroyed.
        handler.lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            handler.startAdImmunityUpdateJob()
            handler.startCheckOngoingAdBreakJob()
        }
    }
}
