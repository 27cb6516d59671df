package com.npaw.core.consumers.persistance

import com.npaw.analytics.core.data.DataEventRepository
import com.npaw.analytics.core.nqs.Services
import com.npaw.core.consumers.nqs.NqsAnalyticsService
import com.npaw.core.data.DataEvent
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore
import com.npaw.shared.extensions.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the events of an offline plugin and later sends all stored events of the account to the collector's
 * offline events service in one request, deleting them once it is accepted.
 */
class OfflineEventsController(
    private val accountCode: String,
    private val coroutineScope: CoroutineScope,
    private val repository: DataEventRepository,
    private val nqsService: NqsAnalyticsService,
    private val core: NpawCore
) {
    fun store(dataEvent: DataEvent, onSuccess: () -> Unit, onFailure: () -> Unit) {
        coroutineScope.launch {
            try {
                repository.insert(dataEvent)
            } catch (e: Exception) {
                Log.core.error("Could not store offline event ${dataEvent.name}: $e")
                onFailure()
                return@launch
            }
            onSuccess()
        }
    }

    /** Sends the stored events; gives how many were sent (0 when none were stored or the request failed). */
    suspend fun sendOfflineEvents(): Int {
        val events = repository.getAll(accountCode)
        if (events.isEmpty()) return 0

        val body = JSONArray()
        events.forEach { (_, event) ->
            body.put(JSONObject(event.data).put("request", event.name).put("timemark", event.timemark))
        }
        val sent = suspendCancellableCoroutine { continuation ->
            nqsService.send(
                Services.OFFLINE_EVENTS,
                emptyMap(),
                core.getSession().root,
                System.currentTimeMillis(),
                body.toString(),
                HttpMethod.POST,
                { if (continuation.isActive) continuation.resume(true) },
                { if (continuation.isActive) continuation.resume(false) }
            )
        }
        if (!sent) {
            Log.core.warn("Could not send ${events.size} offline events")
            return 0
        }
        repository.delete(events.map { it.first })
        return events.size
    }
}
