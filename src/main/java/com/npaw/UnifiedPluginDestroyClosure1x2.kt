/*
 * Suspends until the deferred app analytics destroy finishes, and rethrows any exception from that
 * deferred to the caller.
 */
package com.npaw

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class UnifiedPluginDestroyClosure1x2(
    private val destroyAppAnalytics: Deferred<Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        destroyAppAnalytics.await()
    }
}
