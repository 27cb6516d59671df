/*
 * Starts destroying one video adapter, then suspends until the adapter reports it is destroyed,
 * checking every 50 milliseconds.
 */
package com.npaw

import com.npaw.analytics.video.VideoAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class UnifiedPluginDestroyDestroyJobsClosure1x1x1(
    private val adapter: VideoAdapter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        adapter.destroy()

        // Poll until the adapter reports it has finished destroying
        while (!adapter.isDestroyed()) {
            // delay suspends without blocking the thread, and it ends the loop if the coroutine is
            // cancelled.
            delay(50)
        }
    }
}
