/*
 * Fetches the FastData configuration for an account over HTTP and publishes it through a callback
 * and a volatile field. A request starts at construction and again on each requestConfig call, and
 * an atomic flag lets only one run at a time. While a request runs, the config is reset to the
 * base value and new listeners are queued. When the request ends, whether it succeeded or failed,
 * the answer is stored, the flag is cleared and each queued listener is told whether a response
 * arrived.
 */
package com.npaw.analytics.core.fastdata

import com.npaw.analytics.core.data.remote.HttpClientCallback
import com.npaw.analytics.core.data.remote.OkHttpWrapper
import com.npaw.extensions.Log
import com.npaw.extensions.MOSHI
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Asks FastData at [host] (`https` unless [isHttps] is off) for the collector host and the session token
 * of [accountCode]; [defaultFastDataConfig] holds the last answer.
 */
class FastDataService(
    private val accountCode: String,
    private val httpClient: OkHttpWrapper,
    val fastDataCallback: FastDataCallback = FastDataCallback {},
    private val pluginVersion: String = "7.3.13-android-sdk",
    private val host: String = "lma.example",
    val isHttps: Boolean = true
) {
    // Holds base() while a request is in flight and after a failure. It is written from the
    // request's thread and may be read from any thread.
    @Volatile
    var defaultFastDataConfig: FastDataConfig = FastDataConfig.base()
        private set

    private val refreshingToken = AtomicBoolean(false)
    // If the coroutine throws, for instance because the host does not form a valid URL, the flag
    // is cleared so a later requestConfig can start again.
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.core.error(throwable.toString())
        refreshingToken.set(false)
    }
    private val fastDataConfigListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    init {
        requestConfig()
    }

    private fun buildUrl(): String =
        "${if (isHttps) "https" else "http"}://$host".toHttpUrl().newBuilder()
            .addPathSegment("data")
            .addQueryParameter(
                "outputformat",
                "json"
            )
            .addQueryParameter(
                "system",
                accountCode
            )
            .addQueryParameter(
                "pluginVersion",
                pluginVersion
            )
            .addQueryParameter(
                "timemark",
                System.currentTimeMillis().toString()
            )
            .build().toString()

    // The flag is updated last, so a thread that sees it change also sees the new config.
    private fun updateFastDataConfig(fastDataConfig: FastDataConfig, refreshingToken: Boolean = false) {
        defaultFastDataConfig = fastDataConfig
        fastDataCallback.onResponse(fastDataConfig)
        this.refreshingToken.set(refreshingToken)
    }

    fun addFastDataListener(listener: (Boolean) -> Unit) {
        synchronized(fastDataConfigListeners) {
            // With no request pending, the listener runs at once on the caller's thread and
            // receives false. Otherwise it waits for answerListeners.
            if (!refreshingToken.get()) {
                listener(false)
                return
            }
            fastDataConfigListeners.add(listener)
        }
    }

    // Under the listeners' lock, so that a listener added meanwhile runs after those that waited
    private fun answerListeners(fastDataConfig: FastDataConfig, answered: Boolean) = synchronized(fastDataConfigListeners) {
        updateFastDataConfig(fastDataConfig = fastDataConfig)
        fastDataConfigListeners.forEach { it(answered) }
        fastDataConfigListeners.clear()
    }

    fun requestConfig() {
        // getAndSet returns the old value, so a call made while a request is pending returns
        // without sending another.
        if (refreshingToken.getAndSet(true)) {
            return
        }
        // Passing true keeps the flag set while the base config is published.
        updateFastDataConfig(fastDataConfig = FastDataConfig.base(), true)

        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            httpClient.sendAsync(
                buildUrl(),
                null as String?,
                object : HttpClientCallback {
                    override fun onFailure(url: String, error: Throwable) {
                        Log.core.warn("Failed to get FastData response")
                        answerListeners(FastDataConfig.base(), false)
                    }

                    override fun onResponse(
                        url: String,
                        response: String
                    ) {
                        // An unparsable body, or an exception from the adapter, yields null, so
                        // the base config is used. Listeners still receive true because a response
                        // did arrive.
                        val responseConverted = runCatching {
                            MOSHI.adapter(Response::class.java).fromJson(response)
                        }.getOrNull()
                        val config = responseConverted?.config ?: FastDataConfig.base()
                        answerListeners(config, true)
                    }
                })
        }
    }

    // Expects the config object nested under the key q, for example {"q":{"h":"...","pt":5}}.
    @JsonClass(generateAdapter = true)
    data class Response(@Json(name = "q") val config: FastDataConfig)
}
