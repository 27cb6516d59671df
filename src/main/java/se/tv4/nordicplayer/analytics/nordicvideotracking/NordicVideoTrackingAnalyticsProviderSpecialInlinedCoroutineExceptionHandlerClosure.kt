/*
 * Coroutine exception handler that logs any uncaught coroutine exception through Timber as an
 * error tagged "Wire tracking error", then swallows it without rethrowing. It registers under
 * whatever key it is given.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class NordicVideoTrackingAnalyticsProviderSpecialInlinedCoroutineExceptionHandlerClosure(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception, "Wire tracking error")
    }
}
