package com.npaw.analytics.core

/**
 * Default success callback of pushPeriodicDataFromCallback; it does nothing.
 */
internal object CoreAnalyticsPushPeriodicDataFromCallbackClosure: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
