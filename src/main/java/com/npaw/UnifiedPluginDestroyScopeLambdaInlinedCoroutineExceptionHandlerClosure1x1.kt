/*
 * A coroutine context element that handles uncaught exceptions from coroutines run with it by
 * logging them to the core logger as plugin destroy errors.
 */
package com.npaw

import com.npaw.extensions.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class UnifiedPluginDestroyScopeLambdaInlinedCoroutineExceptionHandlerClosure1x1(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only logs the exception's string form; nothing is rethrown or retried.
        Log.core.error("Error destroying plugin: $exception")
    }
}
