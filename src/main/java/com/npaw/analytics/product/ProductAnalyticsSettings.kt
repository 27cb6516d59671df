package com.npaw.analytics.product

import com.npaw.analytics.utils.Log.getAnalytics
import com.npaw.shared.extensions.Log

/**
 * Settings of [ProductAnalytics]: how long content must stay highlighted before it counts ([highlightContentAfter],
 * ms) and whether anonymous users are tracked under the device id.
 */
class ProductAnalyticsSettings(
    var highlightContentAfter: Long = DEFAULT_HIGHLIGHT_CONTENT_AFTER,
    var manageAnonymousUsers: Boolean = true
) {
    companion object {
        const val DEFAULT_HIGHLIGHT_CONTENT_AFTER = 1000L
        const val MINIMUM_HIGHLIGHT_CONTENT_AFTER = 1000L
    }

    /** Puts a highlight time below the minimum back to the minimum. */
    fun validate() {
        if (highlightContentAfter < MINIMUM_HIGHLIGHT_CONTENT_AFTER) {
            Log.getAnalytics().warn(
                "highlightContentAfter $highlightContentAfter ms is below $MINIMUM_HIGHLIGHT_CONTENT_AFTER ms, using the minimum"
            )
            highlightContentAfter = MINIMUM_HIGHLIGHT_CONTENT_AFTER
        }
    }
}
