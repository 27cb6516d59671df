package com.npaw.analytics.core.fastdata

import com.npaw.analytics.core.CoreAnalytics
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
import okhttp3.HttpUrl

internal class FastDataService(
    val coreAnalytics: CoreAnalytics,
    private val httpClient: OkHttpWrapper,
    val fastDataCallback: FastDataCallback
) {

    private val refreshingToken = AtomicBoolean(false)
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.core.error(throwable.toString())
        refreshingToken.set(false)
    }
    private val fastDataConfigListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    init {
        requestConfig()
    }

    private fun buildUrl(): String =
        HttpUrl.Builder()
            .scheme("https")
            .host("lma.example")
            .addPathSegment("data")
            .addQueryParameter(
                "outputformat",
                "json"
            )
            .addQueryParameter(
                "system",
                coreAnalytics.accountCode
            )
            .addQueryParameter(
                "pluginVersion",
                coreAnalytics.pluginVersion
            )
            .addQueryParameter(
                "timemark",
                coreAnalytics.timemark.toString()
            )
            .build().toString()

    private fun updateFastDataConfig(fastDataConfig: FastDataConfig, refreshingToken: Boolean = false) {
        fastDataCallback.onResponse(fastDataConfig)
        this.refreshingToken.set(refreshingToken)
    }

    fun addFastDataListener(listener: (Boolean) -> Unit) {
        if (!refreshingToken.get()) {
            listener(false)
            return
        }
        fastDataConfigListeners.add(listener)
    }

    fun requestConfig() {
        if (refreshingToken.getAndSet(true)) {
            return
        }
        updateFastDataConfig(fastDataConfig = FastDataConfig.base(), true)

        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            httpClient.sendAsync(
                buildUrl(),
                null as String?,
                object : HttpClientCallback {
                    override fun onFailure(url: String, error: Throwable) {
                        Log.core.warn("Failed to get FastData response")
                        updateFastDataConfig(fastDataConfig = FastDataConfig.base())
                        fastDataConfigListeners.forEach { it(false) }
                        fastDataConfigListeners.clear()
                    }

                    override fun onResponse(
                        url: String,
                        response: String
                    ) {
                        val responseConverted = runCatching {
                            MOSHI.adapter(Response::class.java).fromJson(response)
                        }.getOrNull()
                        val config = responseConverted?.config ?: FastDataConfig.base()
                        updateFastDataConfig(fastDataConfig = config)
                        fastDataConfigListeners.forEach { it(true) }
                        fastDataConfigListeners.clear()
                    }
                })
        }
    }

    @JsonClass(generateAdapter = true)
    data class Response(@Json(name = "q") val config: FastDataConfig)
}
