package com.npaw

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class UnifiedPluginDestroyDestroyAppAnalyticsClosure1x1(
    private val plugin: UnifiedPlugin
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        plugin.appAnalytics.destroy()

        // Poll until the app analytics reports it has finished destroying
        while (!plugin.appAnalytics.isDestroyed()) {
            // Rechecks every 50 ms with no timeout; cancelling the calling coroutine ends this
            // wait.
            delay(50)
        }
    }
}
