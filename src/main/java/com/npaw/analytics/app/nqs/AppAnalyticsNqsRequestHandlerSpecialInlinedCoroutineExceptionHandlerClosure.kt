/*
 * Coroutine exception handler, registered under the key it is given, that reports each uncaught
 * coroutine exception by logging its string form as an analytics error.
 */
package com.npaw.analytics.app.nqs

import com.npaw.extensions.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AppAnalyticsNqsRequestHandlerSpecialInlinedCoroutineExceptionHandlerClosure(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.analytics.error("AppAnalyticsNqsRequestHandler err: $exception")
    }
}
