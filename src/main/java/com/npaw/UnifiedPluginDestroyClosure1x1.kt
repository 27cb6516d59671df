/*
 * Waits for every deferred destroy job in the list and returns their Unit results in list order.
 */
package com.npaw

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

internal class UnifiedPluginDestroyClosure1x1(
    private val destroyJobs: List<Deferred<Unit>>
) : suspend (CoroutineScope) -> List<Unit> {
    override suspend fun invoke(scope: CoroutineScope): List<Unit> {
        // If any job fails, awaitAll throws that exception.
        return destroyJobs.awaitAll()
    }
}
