/*
 * Request record holding a service, string parameters, and success and failure callbacks that
 * default to doing nothing.
 */
package com.npaw.analytics.app.nqs

data class AppAnalyticsRequest(val service: String, val params: Map<String, String>,
                               val onSuccessCallback: () -> Unit = {},
                               val onFailCallback: () -> Unit = {})
