package com.npaw.analytics.core

/**
 * Shared no-op used when pushData gets a null failure callback.
 */
internal object CoreAnalyticsPushDataOnFailCallbackClosure: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
