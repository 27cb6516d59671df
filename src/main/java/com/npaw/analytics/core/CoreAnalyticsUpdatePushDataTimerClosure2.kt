package com.npaw.analytics.core

/**
 * Default failure callback of updatePushDataTimer; it does nothing.
 */
internal object CoreAnalyticsUpdatePushDataTimerClosure2: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
