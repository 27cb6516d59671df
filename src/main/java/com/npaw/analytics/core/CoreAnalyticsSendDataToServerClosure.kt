package com.npaw.analytics.core

/**
 * Default success callback of sendDataToServer; it does nothing.
 */
internal object CoreAnalyticsSendDataToServerClosure: () -> Unit {
    override fun invoke() {
        // This callback is intended to be empty
    }
}
