/*
 * Receives the outcome of an asynchronous request, with the requested URL passed on both success
 * and failure.
 */
package com.npaw.analytics.core.data.remote

interface HttpClientCallback {
    fun onResponse(url: String, response: String)
    fun onFailure(url: String, error: Throwable)
}
