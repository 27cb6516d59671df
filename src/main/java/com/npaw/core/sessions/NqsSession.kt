/*
 * Wraps a CoreSession and sends its Infinity requests through CoreAnalytics. Each request merges
 * the repository's session params with the caller's non-null params, gets the session root as code
 * when none is set, and passes through every OnSendRequestListener before it is pushed. It counts
 * requests in flight and records the time of last activity, which running beats keep refreshing.
 * State lives on the wrapped CoreSession, and destroy turns later execute and startBeats calls
 * into no-ops.
 */
package com.npaw.core.sessions

import com.npaw.analytics.core.params.ReqParams
import com.npaw.core.CoreAnalytics
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.params.repository.ParamsRepository
import com.npaw.shared.core.sessions.Session
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * One Infinity session on the collector: it sends the session's requests with the params of [paramsRepository]
 * and, between start and stop, the periodic beat. Left without beats for longer than the FastData session time,
 * it expires.
 */
class NqsSession(
    private val eventConsumer: EventConsumer,
    private val httpMethod: HttpMethod,
    private val coreAnalytics: CoreAnalytics,
    private val paramsRepository: ParamsRepository,
    private val onSendRequestListeners: List<OnSendRequestListener>,
    val session: CoreSession
) {
    companion object {
        const val BEAT = "infinity/session/beat"

        /** The params every session request asks the repository for. */
        val SESSION_PARAMS = listOf(
            ReqParams.SYSTEM, ReqParams.DEVICE_ID, ReqParams.APP_NAME, ReqParams.APP_RELEASE_VERSION,
            ReqParams.USERNAME, ReqParams.USER_TYPE, ReqParams.PROFILE, ReqParams.LANGUAGE, ReqParams.DEVICE_INFO
        )
    }

    private val stateListeners = CopyOnWriteArrayList<(Session.State) -> Unit>()
    /**
     * The identity hash ties the periodic-push key to this instance, so stopBeats unregisters the
     * beat it registered.
     */
    private val beatKey = "session_beat_${System.identityHashCode(this)}"
    private val pending = AtomicInteger()

    @Volatile
    private var beating = false

    /**
     * Starts at construction, so a session that is never used expires one session time after it is
     * created.
     */
    @Volatile
    private var lastActivityMilliseconds = System.currentTimeMillis()

    @Volatile
    var isDestroyed = false
        private set

    val state: Session.State
        get() = session.state

    /** Requests sent and not answered yet. */
    val pendingRequests: Int
        get() = pending.get()

    /** Whether the session went unused (no beats, no requests) for longer than the FastData session time. */
    val isExpired: Boolean
        get() {
            if (state == Session.State.EXPIRED) return true
            // A beating or destroyed session never expires here; e.g. with a session time of
            // 300000 ms, a session idle 300001 ms with no beats is marked EXPIRED.
            val expired = !beating && !isDestroyed &&
                System.currentTimeMillis() - lastActivityMilliseconds > coreAnalytics.sessionTimeMilliseconds
            // Reading the property can change the state and notify listeners.
            if (expired) updateState(Session.State.EXPIRED)
            return expired
        }

    fun addStateListener(listener: (Session.State) -> Unit) {
        stateListeners.addIfAbsent(listener)
    }

    fun updateState(state: Session.State) {
        // Setting the current state again does nothing, so listeners only hear real changes.
        if (session.state == state) return
        session.state = state
        stateListeners.forEach { it(state) }
    }

    private fun requestParams(service: String, params: Map<String, String?>): MutableMap<String, String> {
        // Null-valued caller params are dropped before being handed to the repository as extras.
        val request = paramsRepository.getParams(SESSION_PARAMS, params.filterValues { it != null }.mapValues { it.value!! })
            .toMutableMap()
        // putIfAbsent keeps a code given by the caller or the repository; otherwise the code is
        // the root, which is empty until FastData has given a token.
        request.putIfAbsent(ReqParams.CODE, session.root)
        // Listeners run in list order on the finished map and may overwrite any entry, code
        // included.
        onSendRequestListeners.forEach { it.willSendRequest(service, this, request) }
        return request
    }

    fun execute(
        service: String,
        params: MutableMap<String, String?> = mutableMapOf(),
        success: (() -> Unit)? = null,
        error: (() -> Unit)? = null
    ) {
        if (isDestroyed) return
        // Only the session start request activates the session, before it is sent; other services
        // leave the state unchanged.
        if (service == "infinity/session/start") updateState(Session.State.ACTIVE)
        lastActivityMilliseconds = System.currentTimeMillis()
        // Counted before the push so pendingRequests includes it; the success and error wrappers
        // each decrement it.
        pending.incrementAndGet()
        coreAnalytics.pushData(
            eventConsumer,
            service,
            httpMethod,
            requestParams(service, params),
            session,
            { pending.decrementAndGet(); success?.invoke() },
            { pending.decrementAndGet(); error?.invoke() }
        )
    }

    fun startBeats() {
        // Repeated calls register no second periodic push.
        if (isDestroyed || beating) return
        beating = true
        coreAnalytics.pushPeriodicDataFromCallback(
            beatKey,
            eventConsumer,
            BEAT,
            coreAnalytics.beatTimeMilliseconds,
            httpMethod,
            {
                // Runs at every beat, so a beating session keeps its activity time fresh, and the
                // root is read again each time, so a token that arrives later is picked up.
                lastActivityMilliseconds = System.currentTimeMillis()
                mapOf(ReqParams.CODE to session.root)
            },
            session
        )
    }

    fun stopBeats() {
        if (!beating) return
        beating = false
        // Restarts the idle clock, so expiry is counted from when the beats stopped.
        lastActivityMilliseconds = System.currentTimeMillis()
        coreAnalytics.unregisterPeriodicPush(beatKey)
    }

    fun destroy() {
        if (isDestroyed) return
        stopBeats()
        // An expired session keeps EXPIRED; otherwise STOPPED is set before the listeners are
        // cleared, so they still hear it.
        if (state != Session.State.EXPIRED) updateState(Session.State.STOPPED)
        isDestroyed = true
        stateListeners.clear()
    }
}
