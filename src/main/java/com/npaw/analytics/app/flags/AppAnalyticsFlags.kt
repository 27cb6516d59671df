/*
 * Holds a thread-safe flag, false at first, for whether a session has started; reset clears it.
 */
package com.npaw.analytics.app.flags

import java.util.concurrent.atomic.AtomicBoolean

open class AppAnalyticsFlags {
    open val isSessionStarted = AtomicBoolean(false)

    fun isStarted(): Boolean {
        return isSessionStarted.get()
    }

    open fun reset() {
        isSessionStarted.set(false)
    }
}
