/*
 * A coroutine context element that handles uncaught exceptions from coroutines run with it by
 * logging them to the diagnostics logger as failed diagnostics reports.
 */
package com.npaw

import com.npaw.extensions.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class UnifiedPluginSpecialInlinedCoroutineExceptionHandlerClosure(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only logs the exception's string form; nothing is rethrown or retried.
        Log.diagnostics.error("❌ Failed to report diagnostics: $exception")
    }
}
