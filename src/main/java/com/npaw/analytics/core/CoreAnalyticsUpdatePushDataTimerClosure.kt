package com.npaw.analytics.core

/**
 * Default success callback of updatePushDataTimer; it does nothing.
 */
internal object CoreAnalyticsUpdatePushDataTimerClosure: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
