package com.npaw.analytics.core

/**
 * Default failure callback of pushPeriodicDataFromCallback; it does nothing.
 */
internal object CoreAnalyticsPushPeriodicDataFromCallbackClosure2: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
