package com.npaw.analytics.core

/**
 * Shared no-op used when pushData gets a null success callback.
 */
internal object CoreAnalyticsPushDataOnSuccessCallbackClosure: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
