/*
 * Suspends the caller until the given deferred completes; if it completed exceptionally, await
 * rethrows that exception here.
 */
package com.npaw.analytics.app.nqs

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class AppAnalyticsNqsRequestHandlerRequestJobClosure1x2(val deferred: CompletableDeferred<Unit>) :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        deferred.await()
    }
}
