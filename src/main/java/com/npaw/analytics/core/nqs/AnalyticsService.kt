/*
 * Declares an internal contract for sending a named analytics event with optional string
 * parameters and success or failure callbacks.
 */
package com.npaw.analytics.core.nqs

/**
 * Service class for collecting analytics
 */
internal interface AnalyticsService {

    fun send(
        event: String,
        extraParams: Map<String, String> = emptyMap(),
        onSuccessCallback: () -> Unit = {},
        onFailCallback: () -> Unit = {}
    )

}
