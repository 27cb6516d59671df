package com.npaw.analytics.core

/**
 * No-op used when pushPeriodicDataFromCallback gets null onFailCallback.
 */
internal object CoreAnalyticsPushPeriodicDataFromCallbackOnFailCallbackClosure: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
