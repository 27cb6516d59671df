/*
 * Adds getAnalytics() to the shared Log, returning its analytics logger.
 */
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Logger

object Log {
    fun com.npaw.shared.extensions.Log.getAnalytics(): Logger = analytics
}
