/*
 * Contract for asynchronous HTTP sending, with either an optional raw body or a map of body
 * parameters, and results delivered to a callback.
 */
package com.npaw.analytics.core.data.remote

interface HttpClient {
    fun sendAsync(url: String, body: String?, callback: HttpClientCallback)
    fun sendAsync(
        url: String,
        bodyParams: Map<String, String>,
        callback: HttpClientCallback
    )
}
