package com.npaw.core.consumers.nqs

import com.npaw.analytics.core.data.remote.OkHttpWrapper
import com.npaw.analytics.core.fastdata.FastDataService
import com.npaw.analytics.core.fastdata.repository.FastDataConfigRepository
import com.npaw.analytics.core.nqs.NQSAnalyticsService
import com.npaw.core.data.DataEvent
import com.npaw.core.sessions.CoreSession
import com.npaw.shared.core.HttpMethod
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * The new core's way to the NQS collector: it waits for FastData, adds the session root and the timemark to
 * each event and queues it on [NQSAnalyticsService].
 */
class NqsAnalyticsService(
    private val coroutineScope: CoroutineScope,
    private val fastDataService: FastDataService,
    httpClient: OkHttpClient,
    userAgent: String
) {
    private val nqs = NQSAnalyticsService(
        object : FastDataConfigRepository {
            override fun getFastDataConfig() = fastDataService.defaultFastDataConfig
        },
        OkHttpWrapper(httpClient, userAgent),
        fastDataService.isHttps
    )

    fun generateNewSession(): CoreSession = CoreSession { fastDataService.defaultFastDataConfig.token }

    fun send(dataEvent: DataEvent, method: HttpMethod, onSuccess: () -> Unit, onFailure: () -> Unit) {
        send(dataEvent.name, dataEvent.data, dataEvent.session.root, dataEvent.timemark, null, method, onSuccess, onFailure)
    }

    /** Sends [params] (and [body], if any) to [service] once FastData has given the collector host. */
    fun send(
        service: String,
        params: Map<String, String>,
        sessionRoot: String,
        timemark: Long,
        body: String?,
        method: HttpMethod,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        fastDataService.addFastDataListener {
            val allParams = params.toMutableMap()
            val root = sessionRoot.ifEmpty { fastDataService.defaultFastDataConfig.token.orEmpty() }
            allParams.putIfAbsent("sessionRoot", root)
            // A session or view started before FastData answered has no root in its code yet
            allParams["code"]?.takeIf { it.isEmpty() || it.startsWith("_") }?.let { allParams["code"] = root + it }
            allParams.putIfAbsent("timemark", timemark.toString())
            nqs.send(service, allParams, body, onSuccess, onFailure, method == HttpMethod.POST)
        }
    }

    fun destroy() = nqs.destroy()
}
