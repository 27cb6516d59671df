/*
 * Queues analytics events and sends them to a host taken from the fastdata config, one request at
 * a time and in the order they were queued. Callers only enqueue, and a single coroutine started
 * at construction does all the sending. That coroutine polls until a host exists, then takes
 * requests from a blocking queue and suspends on each reply before taking the next. Failed sends
 * are retried inside that loop, so a retry holds up every request queued behind it. destroy()
 * cancels the scope and queues a sentinel so the blocked take() can return.
 */
package com.npaw.analytics.core.nqs

import com.npaw.analytics.core.data.RequestData
import com.npaw.analytics.core.data.remote.HttpClientCallback
import com.npaw.analytics.core.data.remote.OkHttpWrapper
import com.npaw.analytics.core.fastdata.repository.FastDataConfigRepository
import com.npaw.extensions.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.concurrent.LinkedBlockingQueue

internal class NQSAnalyticsService(
    private val fastDataRepository: FastDataConfigRepository,
    private val httpClient: OkHttpWrapper,
    private val isHttps: Boolean = true
) : AnalyticsService {

    /**
     * Set by destroy() and by the request job's completion handler, and read by the public send()
     * from other threads, hence volatile.
     */
    @Volatile
    private var isDestroyed = false

    // Sentinel queued on destroy to unblock the request loop
    private val DESTROY_SERVICE_REQUEST = RequestData(
        hashMapOf(),
        null,
        "DESTROY_SERVICE"
    )

    /**
     * These keys go into the URL query string and are removed from the parameters sent as the
     * request body.
     */
    private val QUERY_PARAMS = listOf("code", "sessionRoot")
    private val requestQueue = LinkedBlockingQueue<RequestData>()
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.core.error(exception.toString())
    }

    private val coroutineScope = CoroutineScope(Dispatchers.IO + exceptionHandler)

    /**
     * Runs for the whole life of the instance; take() blocks an IO thread rather than suspending,
     * so cancelling the scope alone cannot wake it.
     */
    private val requestJob: DisposableHandle = coroutineScope.launch {
        // Wait until fastdata provides a host
        while (isActive) {
            // Nothing is sent until a non-blank host exists, so requests queued before that simply
            // wait in the queue.
            if (!fastDataRepository.getFastDataConfig()?.host.isNullOrBlank()) {
                break
            }
            delay(50)
        }

        while (isActive || requestQueue.size > 0) {
            val requestData = requestQueue.take()

            // Only the sentinel queued by destroy() ends the loop while it is blocked waiting on
            // an empty queue.
            if (requestData == DESTROY_SERVICE_REQUEST) {
                break
            }

            sendRequest(requestData)
        }
    }.invokeOnCompletion {
        isDestroyed = true
    }

    /**
     * Despite its name, this returns the parameters minus the query keys, for example {code=c,
     * a=1} gives {a=1} while code goes into the URL.
     */
    private fun bodyParams(paramsMap: Map<String, String>): Map<String, String> {
        val bodyParams = mutableMapOf<String, String>()
        paramsMap.forEach {
            if (QUERY_PARAMS.contains(it.key)) {
                bodyParams[it.key] = it.value
            }
        }

        return paramsMap.minus(bodyParams.keys)
    }

    @Throws(IllegalArgumentException::class)
    private fun buildUrl(host: String, event: String, paramsMap: Map<String, String>?): String {
        // toHttpUrl throws IllegalArgumentException for a host it cannot parse, blank included.
        val url = "${if (isHttps) "https" else "http"}://$host".toHttpUrl().newBuilder()

        // Each slash-separated part becomes its own path segment, so "infinity/session/start" adds
        // three segments.
        event.split("/").forEach { eventPart ->
            url.addPathSegment(eventPart)
        }
        paramsMap?.let {
            QUERY_PARAMS.forEach { param ->
                paramsMap[param]?.let { value ->
                    url.addQueryParameter(param, value)
                }
            }
        }

        return url.build().toString()
    }

    private fun getHost(): String {
        // A missing config or host yields an empty string, which buildUrl then rejects.
        val host = fastDataRepository.getFastDataConfig()?.host ?: ""
        if (host.isBlank()) {
            Log.core.warn("Missed host because fastdata missing")
        }

        return host
    }

    internal suspend fun retryRequest(requestData: RequestData, attempt: Int) {
        // Attempts count from 1, so a request is sent at most three times, 5 s apart; pings are
        // never retried and fail at once.
        if (attempt >= 3 || requestData.event == Services.PING) {
            requestData.onFailCallback.invoke()
            return
        }

        delay(5000)

        sendRequest(requestData, attempt + 1)
    }

    /**
     * Repeated calls return early because of the flag.
     */
    fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        Log.core.verbose("NQSAnalyticsService instance destroyed through destroy()")

        try {
            coroutineScope.cancel()
        } catch (e: Exception) {
        }

        // The sentinel wakes the blocked take() in the request job.
        requestQueue.add(DESTROY_SERVICE_REQUEST)
    }

    fun isDestroyed(): Boolean {
        return isDestroyed
    }

    override fun send(
        event: String,
        extraParams: Map<String, String>,
        onSuccessCallback: () -> Unit,
        onFailCallback: () -> Unit
    ) {
        if (isDestroyed) return
        send(event, extraParams, null, onSuccessCallback, onFailCallback)
    }

    /**
     * Unlike the override above, this does not check isDestroyed.
     */
    internal fun send(
        event: String,
        params: Map<String, String>,
        body: String? = null,
        onSuccessCallback: () -> Unit = {},
        onFailCallback: () -> Unit = {},
        post: Boolean = false
    ) {
        requestQueue.put(
            RequestData(
                params,
                body,
                event,
                onSuccessCallback = onSuccessCallback,
                onFailCallback = onFailCallback,
                post = post
            )
        )
    }

    private suspend fun sendRequest(requestData: RequestData, attempt: Int = 1) {
        val host = try {
            getHost()
        } catch (e: IllegalArgumentException) {
            Log.core.warn("Missed request because ${e.message}")
            // A rejected host or URL drops the request with a warning only; neither callback runs.
            return
        }

        val url = try {
            buildUrl(host, requestData.event, requestData.params)
        } catch (e: IllegalArgumentException) {
            Log.core.warn("Missed request because ${e.message}")
            return
        }

        // The queue sends one request at a time, so that the collector gets the events in their order
        val answered = CompletableDeferred<Boolean>()
        val callback = object : HttpClientCallback {
            override fun onFailure(url: String, error: Throwable) {
                Log.core.warn("Failed to send data to nqs $url attempt $attempt.")
                answered.complete(false)
            }

            override fun onResponse(url: String, response: String) {
                Log.core.verbose("Sent data to nqs $url -> ${requestData.params}")
                // The deferred is completed before the success callback runs, so the callback does
                // not delay the loop waking up.
                answered.complete(true)
                requestData.onSuccessCallback.invoke()
            }
        }

        // A raw body is sent as it is; otherwise the remaining parameters are sent with the post
        // flag.
        if (requestData.body != null) {
            httpClient.sendAsync(
                url,
                requestData.body,
                callback
            )
        } else {
            httpClient.sendAsync(
                url,
                bodyParams(requestData.params),
                requestData.post,
                callback
            )
        }
        // A failure leads into retryRequest, which runs before the loop takes the next request.
        if (!answered.await()) {
            retryRequest(requestData, attempt)
        }
    }
}
