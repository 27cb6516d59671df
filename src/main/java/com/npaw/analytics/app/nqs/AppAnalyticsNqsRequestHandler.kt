package com.npaw.analytics.app.nqs

import com.npaw.analytics.app.WillSendRequestListener
import com.npaw.analytics.core.CoreAnalytics
import com.npaw.analytics.core.params.repository.ParamsRepository
import com.npaw.extensions.Log
import java.util.LinkedList
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Class that processes requests to be sent to the service through the NqsAnalytics library,
 * taking into account token expiration and whether it is valid or not, and inserting into
 * each request the params that must always be present.
 * A request can also be a destroy service command.
 */
class AppAnalyticsNqsRequestHandler(
    private val coreAnalytics: CoreAnalytics,
    private val paramsRepository: ParamsRepository,
    private val arrayWillSendListeners: List<WillSendRequestListener>
) {
    /**
     * Volatile because the request coroutine, destroyScope and callers read and write these flags
     * from different threads.
     */
    @Volatile
    private var isDestroyed = false

    @Volatile
    private var isDestroying = false

    // Mandatory params that need to be sent for every request
    private val MANDATORY_PARAMS = listOf(
        "accountCode",
        "sessionRoot",
        "pluginVersion",
        "timemark",
        "sessionId",
    )

    // Map of endpoints and the corresponding required parameters for each
    private val PARAMS_MAP: Map<String, List<String>> = hashMapOf(
        "infinity/session/start" to listOf(
            "appName",
            "libVersion",
            "appReleaseVersion",
            "contentLanguage",
            "connectionType",
            "deviceInfo",
            "deviceUUID",
            "dimensions",
            "ip",
            "isp",
            "language",
            "navContext",
            "obfuscateIp",
            "privacyProtocol",
            "param1",
            "param2",
            "param3",
            "param4",
            "param5",
            "param6",
            "param7",
            "param8",
            "param9",
            "param10",
            "param11",
            "param12",
            "param13",
            "param14",
            "param15",
            "param16",
            "param17",
            "param18",
            "param19",
            "param20",
            "pluginInfo",
            "referer",
            "username",
            "userType",
            "adsBlocked",
            "edid",
        ),
        "infinity/session/event" to listOf(
            "accountCode",
            "navContext",
        ),
        "infinity/session/nav" to listOf(
            "navContext",
            "username",
        ),
        "infinity/session/beat" to listOf(
            "sessionMetrics",
        ),
        "infinity/session/stop" to listOf(
            "sessionMetrics",
        ),
    )

    /** Completion handle of the job that handles the sending of requests */
    private val requestJob: DisposableHandle

    /** Queue of calls that will be processed by this service */
    private val requestQueue = LinkedBlockingDeque<AppAnalyticsRequest>()

    /** Object representing a destroy service call */
    private val DESTROY_SERVICE_REQUEST = AppAnalyticsRequest("DESTROY_SERVICE", hashMapOf())

    private var lastSent: Long = System.currentTimeMillis()

    // Cancellation scope
    private val destroyScope = CoroutineScope(
        Dispatchers.IO + CoroutineExceptionHandler { _, exception ->
            Log.analytics.error("Error destroying NQSAnalyticsService: $exception")
        },
    )

    // Exception handler
    private val exceptionHandler: CoroutineExceptionHandler =
        AppAnalyticsNqsRequestHandlerSpecialInlinedCoroutineExceptionHandlerClosure(CoroutineExceptionHandler.Key)

    // Coroutine scope for this context
    private val coroutineScope = CoroutineScope(Dispatchers.IO + exceptionHandler)

    // Coroutine to process the request queued
    init {
        requestJob = coroutineScope.launch {
            // After destroy() cancels the scope, isActive is false, yet the loop keeps draining
            // while the token is valid and requests remain, so already queued requests are still
            // sent.
            while (isActive || (isTokenValid() && requestQueue.size > 0)) {
                if (isTokenValid()) {
                    executeRequest()
                } else {
                    try {
                        // A refresh is requested only when something is waiting; otherwise the
                        // loop just waits for a reply and rechecks.
                        if (requestQueue.size != 0) {
                            coreAnalytics.refreshSessionToken()
                        }

                        val deferred = CompletableDeferred<Unit>()

                        // The deferred completes only on a positive fast-data reply; a negative
                        // one leaves the wait to time out.
                        coreAnalytics.addListenerForFastDataReply {
                            if (it) deferred.complete(Unit)
                        }

                        // Waits at most 1000 ms; the timeout is caught below, so the loop rechecks
                        // the token instead of ending.
                        withTimeout(timeMillis = 1000, AppAnalyticsNqsRequestHandlerRequestJobClosure1x2(deferred))
                    } catch (_: TimeoutCancellationException) {
                        // Ignore any error and try again if time has expired
                    }
                }
            }
        }.invokeOnCompletion { isDestroyed = true }
    }

    /**
     * Executes the beats request with parameters
     * @return Map containing the beats to send or `null` if the request can't be sent
     */
    internal fun executeBeats(): Map<String, String>? {
        // lastSent is left unchanged here, so the next beat's diffTime also covers this skipped
        // interval.
        if (!isTokenValid()) return null

        val now = System.currentTimeMillis()
        // For example, beats at 10000 ms and 40000 ms give diffTime "30000".
        val diffTime = now - lastSent

        lastSent = now

        val beatsParams = linkedMapOf<String, String>("diffTime" to diffTime.toString())

        val listBeats: LinkedList<String> = LinkedList()
        PARAMS_MAP["infinity/session/beat"]?.let { listBeats.addAll(it) }

        val paramsBeats = paramsRepository.getParams(
            listBeats,
            addParams = beatsParams,
        ).toMutableMap()

        // Listeners can change the endpoint params before the mandatory params are added.
        arrayWillSendListeners.forEach {
            it.willSendRequest("infinity/session/beat", paramsBeats)
        }

        val mandatoryParams: LinkedList<String> = LinkedList()
        mandatoryParams.addAll(MANDATORY_PARAMS)

        return paramsRepository.getParams(
            mandatoryParams,
            addParams = paramsBeats,
        ).toMutableMap()
    }

    /**
     * Gets the next element in the queue and sends the request to the service if possible.
     * If it is not possible (for example because the token has already expired),
     * put the same object back into the queue
     */
    private fun executeRequest() {
        // take() blocks this IO thread until something is queued; the DESTROY_SERVICE_REQUEST that
        // destroy() enqueues is what wakes it once nothing else arrives.
        val nextRequest = requestQueue.take()

        // If the object in the queue is the one to destroy the service,
        // then don't execute any more requests
        if (nextRequest == DESTROY_SERVICE_REQUEST) {
            // Anything queued behind the destroy marker is dropped; with the queue empty the loop
            // condition fails and completion sets isDestroyed.
            requestQueue.clear()
            return
        }

        // If token no longer valid, then enqueue the call again to process it later
        if (!isTokenValid()) {
            // Putting it back at the head keeps sending order, so this request is retried before
            // newer ones.
            requestQueue.putFirst(nextRequest)
            return
        }

        val params = paramsRepository.getParams(
            MANDATORY_PARAMS,
            addParams = nextRequest.params,
        )

        coreAnalytics.pushData(
            nextRequest.service,
            "GET",
            params,
            onSuccessCallback = nextRequest.onSuccessCallback,
            onFailCallback = nextRequest.onFailCallback,
        )
    }

    /**
     * Checks the token of the NqsAnalytics library
     * @return true if the token is present and not expired
     */
    private fun isTokenValid(): Boolean {
        val token = coreAnalytics.token
        return!(token.isNullOrEmpty() || coreAnalytics.isTokenExpired())
    }

    /** Destroys the service as soon as possible, after which it cannot be reused */
    fun destroy() {
        if (isDestroyed || isDestroying) return

        isDestroying = true

        try {
            // Cancelling first makes isActive false, so the request loop stops once the queue is
            // empty or the token is invalid.
            coroutineScope.cancel()
        } catch (_: Exception) {
            // Ignore any error
        }

        // The marker goes at the tail, so requests queued before destroy() can still be sent ahead
        // of it.
        requestQueue.put(DESTROY_SERVICE_REQUEST)

        // cancel destroy job if timeout expires and then destroy service
        destroyScope.launch {
            try {
                // Polls every 50 ms for up to 1000 ms, about 20 checks, for the request loop to
                // finish.
                withTimeout(timeMillis = 1000) {
                    while (!isDestroyed) {
                        delay(50)
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // If timeout expired, destroy service forcefully not processing
                // the requests left
                requestQueue.clear()
                // Leaves only the marker in the queue so the next take() returns it at once.
                requestQueue.add(DESTROY_SERVICE_REQUEST)
            }

            // Set even after a timeout, so later execute() and destroy() calls are refused.
            isDestroyed = true
        }
    }

    /**
     * Method to request a pushData to the coreAnalytics library
     *
     * @param onSuccessCallback callback function to call on success if any received
     * @param onFailCallback callback function to call on failed if any received
     */
    @JvmOverloads
    fun execute(
        event: String?,
        extraParams: Map<String, String>? = emptyMap(),
        onSuccessCallback: (() -> Unit)? = {},
        onFailCallback: (() -> Unit)? = {},
    ) {
        // Requests made once destruction has started are dropped without calling either callback.
        if (isDestroying || isDestroyed) return

        // Null callbacks become no-ops, so every queued request carries a function.
        val onSuccessCallback = onSuccessCallback ?: {}
        val onFailCallback = onFailCallback ?: {}
        val params = extraParams ?: emptyMap()

        if (event == null) {
            Log.analytics.warn("`execute` : wrong params, event is null. Ignoring...")
            return
        }

        val listParams: LinkedList<String> = LinkedList()

        // An unknown event gets no endpoint params, only the extra and mandatory ones.
        PARAMS_MAP[event]?.let { listParams.addAll(it) }

        val listMap = paramsRepository.getParams(
            listParams,
            addParams = params,
        ).toMutableMap()

        arrayWillSendListeners.forEach {
            it.willSendRequest(event, listMap)
        }

        val mandatoryParams: LinkedList<String> = LinkedList()
        mandatoryParams.addAll(MANDATORY_PARAMS)

        val paramsToSend = paramsRepository.getParams(
            mandatoryParams,
            addParams = listMap,
        ).toMutableMap()

        // The deque is unbounded, so add() never blocks the caller.
        requestQueue.add(
            AppAnalyticsRequest(
                service = event,
                params = paramsToSend,
                onSuccessCallback = onSuccessCallback,
                onFailCallback = onFailCallback,
            ),
        )
    }

    fun forceSendBeat() {
        if (isDestroying || isDestroyed) return

        val beats = executeBeats() ?: return

        coreAnalytics.pushData(
            "infinity/session/beat",
            "GET",
            beats,
        )
    }

    fun isDestroyed() = isDestroyed

    fun isDestroying() = isDestroying

    fun startBeats() {
        if (isDestroying || isDestroyed) return

        // Any previous periodic beat is unregistered first, after sending one final beat, so two
        // beat schedules never run at once.
        stopBeats()

        // Resets the reference so the first diffTime covers only the new period.
        lastSent = System.currentTimeMillis()

        val fastDataConfig = coreAnalytics.fastDataConfig

        // Throws if fastDataConfig has not been received yet.
        coreAnalytics.pushPeriodicDataFromCallback(
            service = "infinity/session/beat",
            reason = "infinity/session/beat",
            timeInMS = fastDataConfig!!.beatTimeMS,
            "GET",
            AppAnalyticsNqsRequestHandlerStartBeatsClosure(this),
        )
    }

    fun stopBeats() {
        forceSendBeat()

        coreAnalytics.unregisterPeriodicPush("infinity/session/beat")
    }
}
