package com.npaw.analytics.core

/**
 * No-op used when pushPeriodicDataFromCallback gets null onSuccessCallback.
 */
internal object CoreAnalyticsPushPeriodicDataFromCallbackOnSuccessCallbackClosure: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
