package com.npaw.analytics.session

import android.app.Application
import com.npaw.analytics.utils.Log.getAnalytics
import com.npaw.core.CoreAnalytics
import com.npaw.core.listeners.background.BackgroundDetectionListener
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.sessions.NqsSession
import com.npaw.core.sessions.OnSendRequestListener
import com.npaw.core.util.StringUtil
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.params.repository.ParamsRepositoryImpl
import com.npaw.shared.core.sessions.Session.State as SessionState
import com.npaw.shared.extensions.Log
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Session used to send analytics through the Infinity session endpoints.
 *
 * @property coreAnalytics The analytics core for the caller
 * @property analyticsOptions Option configurable with some analytics settings
 * @property application The application instance. It is used to access the application context.
 * @property eventConsumer The event consumer passed to every created session
 * @property httpMethod The HTTP method passed to every created session
 */
@Suppress("unused", "WeakerAccess")
open class Session internal constructor(
    protected val coreAnalytics: CoreAnalytics,
    private val analyticsOptions: AnalyticsOptions,
    private val application: Application,
    private val eventConsumer: EventConsumer,
    private val httpMethod: HttpMethod
) {

    /**
     * [SessionParams] built from the analytics options and the application context
     */
    val sessionParams: SessionParams by lazy {
        SessionParams(
            coreOptions = analyticsOptions,
            applicationContext = application.applicationContext
        )
    }

    private val sessionListener by lazy { SessionStateListener(this@Session) }

    /**
     * The same list instance is passed to every session created.
     */
    private val arrayOnSendRequestListener = Collections.synchronizedList(mutableListOf<OnSendRequestListener>())
    private val stillAliveSessions: MutableList<NqsSession> by lazy { Collections.synchronizedList(mutableListOf<NqsSession>()) }
    private val isSessionStarted = AtomicBoolean(false)
    internal val arrayOnSessionExpiredListener = Collections.synchronizedList(mutableListOf<OnSessionExpiredListener>())

    val isStarted: Boolean
        get() = isSessionStarted.get()

    @Volatile var isDestroyed: Boolean = false
        private set

    @Volatile var isDestroying: Boolean = false
        private set

    internal var activeSession: NqsSession? = null
        set(value) {
            // Locks on the list itself, the same lock its own methods use, so the walk cannot race
            // with adds from other threads. Destroyed sessions are pruned, and a new value is
            // added only if not already tracked.
            synchronized(stillAliveSessions) {
                var isExistingSessionFound = false
                with(stillAliveSessions.iterator()) {
                    while (hasNext()) {
                        val session = next()
                        if (session == value) {
                            isExistingSessionFound = true
                        }
                        if (session.isDestroyed) {
                            remove()
                        }
                    }
                }
                if (!isExistingSessionFound) {
                    value?.let { stillAliveSessions.add(it) }
                }
            }
            // The field is set only after tracking is updated. Null just prunes and adds nothing.
            field = value
        }

    private val backgroundDetectionListener = object : BackgroundDetectionListener {
        override fun onEnterForeground() {
            // Acts only while started and with background auto-detection enabled. An expired
            // session is restarted; otherwise beats resume.
            if (isStarted && analyticsOptions.isAutoDetectBackground()) {
                if (!recoverSession()) {
                    activeSession?.startBeats()
                }
            }
        }

        override fun onEnterBackground() {
            if (isStarted && analyticsOptions.isAutoDetectBackground()) {
                activeSession?.stopBeats()
            }
        }
    }

    /**
     * Registered for the life of the instance and removed in destroy().
     */
    init {
        coreAnalytics.addBackgroundDetectionListener(backgroundDetectionListener)
    }

    /**
     * Adds a listener that is handed to every created session.
     *
     * @param onSendRequestListener The listener to add
     */
    fun addOnSendRequestListener(onSendRequestListener: OnSendRequestListener) {
        // Adding the same listener twice has no effect.
        if (arrayOnSendRequestListener.contains(onSendRequestListener)) {
            return
        }
        arrayOnSendRequestListener.add(onSendRequestListener)
    }

    /**
     * Removes a listener.
     *
     * @param onSendRequestListener The listener to remove
     */
    fun removeOnSendRequestListener(onSendRequestListener: OnSendRequestListener) {
        arrayOnSendRequestListener.remove(onSendRequestListener)
    }

    /**
     * Removes all listeners.
     */
    private fun clearOnSendRequestListener() {
        arrayOnSendRequestListener.clear()
    }

    /**
     * Adds a listener to be notified when the session expires.
     *
     * @param onSessionExpiredListener The listener to add
     */
    fun addOnSessionExpiredListener(onSessionExpiredListener: OnSessionExpiredListener) {
        if (arrayOnSessionExpiredListener.contains(onSessionExpiredListener)) return
        arrayOnSessionExpiredListener.add(onSessionExpiredListener)
    }

    /**
     * Removes a listener.
     *
     * @param onSessionExpiredListener The listener to remove
     */
    fun removeOnSessionExpiredListener(onSessionExpiredListener: OnSessionExpiredListener) {
        arrayOnSessionExpiredListener.remove(onSessionExpiredListener)
    }

    /**
     * Removes all listeners.
     */
    private fun clearOnSessionExpiredListener() {
        arrayOnSessionExpiredListener.clear()
    }

    /**
     * Replaces activeSession. The previous session stays in stillAliveSessions until it is
     * destroyed.
     */
    private fun createNewSession() {
        activeSession = NqsSession(
            eventConsumer = eventConsumer,
            httpMethod = httpMethod,
            coreAnalytics = coreAnalytics,
            paramsRepository = ParamsRepositoryImpl(SessionParamsProvider(analyticsOptions, coreAnalytics, this), Log.getAnalytics(), StringUtil),
            onSendRequestListeners = arrayOnSendRequestListener,
            session = coreAnalytics.generateNewSession()
        )
        activeSession?.addStateListener(sessionListener)
    }

    /**
     * Gets if this session is started and its active session has expired.
     *
     * @return `true` if expired, `false` otherwise
     */
    val isExpired: Boolean
        get() = isSessionStarted.get() && activeSession?.isExpired == true

    /**
     * <p>Starts a session if it is not started yet, sending the session start event and starting the beats.</p>
     *
     * @param params A dictionary of parameters that will be sent on the start event
     */
    @JvmOverloads
    open fun start(
        params: MutableMap<String, String?>? = hashMapOf()
    ) {
        // A null map becomes an empty one. A given map is used as is, not copied.
        val paramsNonNull: MutableMap<String, String?> = params ?: mutableMapOf()
        // getAndSet lets exactly one caller create the session, even with concurrent calls. Later
        // calls do nothing until stop() clears the flag.
        if (!isSessionStarted.getAndSet(true)) {
            createNewSession()
            // The start event is queued before beats begin.
            activeSession?.execute("infinity/session/start", paramsNonNull)
            activeSession?.startBeats()
        }
    }

    /**
     * Sends a session event through the active session.
     *
     * @param eventName The event name, sent as the `name` param
     * @param params A dictionary of parameters that will be sent with the event
     * @param hasEndDatetime Indicates if an endDatetime param will be sent with the event
     */
    @JvmOverloads
    open fun event(
        eventName: String? = null,
        params: MutableMap<String, String?>? = hashMapOf(),
        hasEndDatetime: Boolean = false
    ) {
        val paramsNonNull: MutableMap<String, String?> = params ?: mutableMapOf()

        // Writes into the caller's map, so `name` and `hasEndDatetime` remain in it after the
        // call.
        eventName?.let { paramsNonNull["name"] = it }
        if (hasEndDatetime) {
            paramsNonNull["hasEndDatetime"] = "true"
        }

        activeSession?.execute("infinity/session/event", paramsNonNull) ?: Log.getAnalytics().warn(message = "Cannot send event since there is no active session")
    }

    /**
     * <p>Sends the end of a session event through the active session.</p>
     *
     * @param eventName The event name, sent as the `name` param
     * @param params A dictionary of parameters that will be sent with the event
     */
    @JvmOverloads
    open fun eventEnd(
        eventName: String? = null,
        params: MutableMap<String, String?>? = hashMapOf()
    ) {
        val paramsNonNull: MutableMap<String, String?> = params ?: mutableMapOf()

        eventName?.let { paramsNonNull["name"] = it }
        activeSession?.execute("infinity/session/event/stop", paramsNonNull) ?: Log.getAnalytics().warn(message = "Cannot send event end since there is no active session")
    }

    /**
     * <p>Stops the session. An expired active session is only destroyed; otherwise the beats are
     * stopped and the session stop event is sent.</p>
     *
     * @param params A dictionary of parameters that will be sent with the event
     */
    @JvmOverloads
    open fun stop(
        params: MutableMap<String, String?>? = mutableMapOf()
    ) {
        val paramsNonNull: MutableMap<String, String?> = params ?: mutableMapOf()

        // Only the call that flips the flag from true acts. Repeated or concurrent stop calls do
        // nothing.
        if (isSessionStarted.getAndSet(false)) {
            activeSession?.let { session ->
                if (session.isExpired) {
                    session.destroy()
                    return
                }

                // Marked WILL_STOP right away, before the background work starts.
                session.updateState(SessionState.WILL_STOP)

                // Runs in its own scope, so cancelling destroyScope in destroy() does not stop the
                // stop event.
                CoroutineScope(Dispatchers.IO).launch {
                    // A timeout of zero or less falls back to 3000 ms. For example, 0 gives a wait
                    // of at most 3 s.
                    val timeoutDuration = analyticsOptions.getAppSessionStopTimeout().takeIf { it > 0L } ?: 3000L
                    // withTimeoutOrNull swallows the timeout. Beats are stopped and the stop event
                    // sent whether or not stopInTimeout finishes in time.
                    withTimeoutOrNull(timeoutDuration) { stopInTimeout(session, this) }
                    val executeCallback = ExecuteCallback(session)
                    session.stopBeats()
                    session.execute("infinity/session/stop", paramsNonNull, success = executeCallback, error = executeCallback)
                }
            }
        }
    }

    //---------------------------------- Background detection

    private fun recoverSession(): Boolean {
        // Returns true only when an expired session was replaced. The caller then skips
        // startBeats, since start() already began beats on the new session.
        return (activeSession?.isExpired == true).also { isExpired ->
            if (isExpired) {
                activeSession?.destroy()
                // The flag must be cleared first. Otherwise getAndSet(true) in start() would see
                // true and skip creating the new session.
                isSessionStarted.set(false)
                start()
            }
        }
    }

    //---------------------------------- Session destroy

    private val destroyScope: CoroutineScope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    /**
     * Stops this session and destroys every session still alive.
     */
    fun destroy() {
        // Later calls return at once, so teardown runs one time.
        if (isDestroying || isDestroyed) return
        isDestroying = true

        Log.getAnalytics().warn(message = "Session instance destroyed through destroy()")
        // Stop is sent first, while the background listener is still registered.
        stop()
        coreAnalytics.removeBackgroundDetectionListener(backgroundDetectionListener)

        destroyScope.launch {
            try {
                // Waits at most 1000 ms. On timeout it logs and still force-destroys every tracked
                // session below.
                withTimeout(1000) {
                    awaitSessionsDestroyed(this@Session)
                }
            } catch (throwable: TimeoutCancellationException) {
                Log.getAnalytics().error(message = "Timeout while waiting for Session to be destroyed. Destroyed Session only.")
            }

            // Same lock as the activeSession setter, so no session can be tracked while these are
            // destroyed. isDestroyed becomes true inside the lock.
            synchronized(stillAliveSessions) {
                stillAliveSessions.forEach { session -> session.destroy() }
                isDestroyed = true
                stillAliveSessions.clear()
            }
        }.invokeOnCompletion {
            clearOnSendRequestListener()
            clearOnSessionExpiredListener()
            try {
                destroyScope.cancel("Session instance destroyed through destroy()")
            } catch (ignored: Exception) {
                // Cancelling failures are ignored
            }
        }
    }
}
