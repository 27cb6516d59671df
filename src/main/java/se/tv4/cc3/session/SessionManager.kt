/*
 * Tracks the Cast connection and keeps at most one Session wrapper matched to the current Google
 * cast session. Two inputs feed it: Cast session callbacks and a cast state listener. Both are
 * registered only while the app is in the foreground. Each input is turned into a ConnectionStates
 * value and passed to handleConnectionStateChanged. That method replaces the Session, registers it
 * with the lifecycle manager and emits events to listeners. While the connection is starting or
 * ending, a coroutine polls the cast session once a second, up to 30 times, and then settles the
 * state from isConnected.
 */
package se.tv4.cc3.session

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager as CastSessionManager
import com.google.android.gms.cast.framework.SessionManagerListener as CastSessionManagerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.tv4.cc3.constants.ConnectionStates
import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.event.Listenable
import se.tv4.cc3.event.sessionmanager.ConnectionStateChanged
import se.tv4.cc3.event.sessionmanager.SessionEnded
import se.tv4.cc3.event.sessionmanager.SessionManagerEvents
import se.tv4.cc3.event.sessionmanager.SessionStarted
import se.tv4.cc3.lifecycle.ILifecycleAware
import se.tv4.cc3.lifecycle.LifecycleManager
import se.tv4.nordicplayer.player.cast.CastProvider
import timber.log.Timber

class SessionManager(
    private val googleSessionManager: CastSessionManager,
    private val lifecycleManager: LifecycleManager,
    private val castProvider: CastProvider,
    private val coroutineScope: CoroutineScope,
) : Listenable<SessionManagerListener>(), CastSessionManagerListener<CastSession>, ILifecycleAware {
    companion object {
        // How often state is automatically checked while connecting/disconnecting
        private const val CONNECTION_STATE_POLL_INTERVAL_MS = 1000L
        // Max number of times state is polled before the session's own state is used
        private const val MAX_CONNECTION_STATE_POLL_COUNT = 30
    }

    /**
     * Holds the one running poll coroutine. Assigning any value, including null, first cancels the
     * previous job, so starting a new poll or clearing the session stops the old one.
     */
    private var connectionPollJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }

    /**
     * Last state passed through handleConnectionStateChanged. The cast state listener reads it to
     * tell a reconnect from a disconnect, and the poll loop reads it to stop early.
     */
    var connectionState: ConnectionStates = ConnectionStates.Disconnected
        private set(value) {
            field = value
        }

    var session: Session? = null

    /**
     * The CastSession the current Session was built from. It is compared by identity to skip
     * repeated Connected reports.
     */
    private var sessionCastSession: CastSession? = null

    private val castStateListener =
        CastStateListener { newState ->
            if (newState == CastState.NO_DEVICES_AVAILABLE || newState == CastState.NOT_CONNECTED) {
                // With no device or no connection, the wrapper is torn down at once, and the
                // Google session is ended with stopCasting false.
                clearSession()
                endSession(false)
            }

            val state =
                when (newState) {
                    CastState.NO_DEVICES_AVAILABLE -> ConnectionStates.Disconnected
                    CastState.NOT_CONNECTED -> ConnectionStates.Disconnected
                    CastState.CONNECTING -> {
                        // A CONNECTING state while already Connected is treated as leaving.
                        // Connected plus CONNECTING gives Disconnecting, and Disconnected plus
                        // CONNECTING gives Connecting.
                        if (connectionState == ConnectionStates.Connected) {
                            ConnectionStates.Disconnecting
                        } else {
                            ConnectionStates.Connecting
                        }
                    }
                    CastState.CONNECTED -> ConnectionStates.Connected
                    else -> ConnectionStates.Disconnected
                }
            // currentCastSession may be null, and then no Session is created even for CONNECTED.
            handleConnectionStateChanged(googleSessionManager.currentCastSession, state)
        }

    /**
     * Only acts when a session exists: it unregisters and destroys the session, clears both fields
     * and emits SessionEnded. Any poll is cancelled in every case, through the setter.
     */
    private fun clearSession() {
        connectionPollJob = null
        session?.also {
            lifecycleManager.unregisterComponent(it)
            it.destroy()
            session = null
            sessionCastSession = null
            emit(SessionEnded())
        }
    }

    private fun createSession(googleSession: CastSession) {
        // Clearing first keeps at most one Session registered with the lifecycle manager.
        clearSession()
        val playerSession = Session(googleSession)
        lifecycleManager.registerComponent(playerSession)
        session = playerSession
        sessionCastSession = googleSession
    }

    private fun handleConnectionStateChanged(
        googleSession: CastSession?,
        newConnectionState: ConnectionStates,
    ) {
        // A Connected report for the same CastSession object is ignored, so the live Session is
        // not destroyed and rebuilt. An example is a CONNECTED cast state arriving after
        // onSessionStarted for the same session.
        if (newConnectionState == ConnectionStates.Connected && connectionState == ConnectionStates.Connected &&
            session != null && googleSession === sessionCastSession
        ) {
            return
        }
        connectionState = newConnectionState
        // Every other report tears down the current Session, including Connected with a different
        // CastSession, which then gets a fresh wrapper below.
        clearSession()
        if (connectionState == ConnectionStates.Connected && googleSession != null) {
            createSession(googleSession)
        }
        Timber.d("Emitting sessionmanager:connectionstatechanged: $connectionState")
        // Events go out in this order: SessionEnded from clearing, then ConnectionStateChanged,
        // then SessionStarted if a new session was created.
        emit(ConnectionStateChanged(connectionState))
        session?.also { sess ->
            emit(SessionStarted(sess))
        }
        if (newConnectionState == ConnectionStates.Connecting ||
            newConnectionState == ConnectionStates.Disconnecting
        ) {
            // Polling needs a session object to query, so a null session leaves the state as it is
            // until the next callback.
            if (googleSession != null) {
                pollConnectionStateWhenConnecting(googleSession)
            }
        }
    }

    private fun pollConnectionStateWhenConnecting(googleSession: CastSession) {
        // Polls the cast session until it leaves the connecting/disconnecting state
        connectionPollJob =
            coroutineScope.launch {
                // At most 30 checks one second apart, so roughly 30 seconds in the worst case.
                for (i in 0 until MAX_CONNECTION_STATE_POLL_COUNT) {
                    // Stops without reporting if another event has already moved the state out of
                    // connecting or disconnecting.
                    if (connectionState != ConnectionStates.Connecting &&
                        connectionState != ConnectionStates.Disconnecting
                    ) {
                        return@launch
                    }
                    if (!googleSession.isConnecting && !googleSession.isDisconnecting) {
                        break
                    }
                    delay(CONNECTION_STATE_POLL_INTERVAL_MS)
                }
                // Reached once the session settles or after all 30 polls. It reports Connected
                // only if isConnected, otherwise Disconnected. The clearSession inside cancels
                // this job, but no suspension point follows, so the call completes.
                handleConnectionStateChanged(
                    googleSession,
                    if (googleSession.isConnected) ConnectionStates.Connected else ConnectionStates.Disconnected,
                )
            }
    }

    internal fun endSession(stopCasting: Boolean) = googleSessionManager.endCurrentSession(stopCasting)

    /**
     * Dispatches by the event's type string to the matching listener method. Other types are
     * ignored. A listener that throws is logged and the remaining listeners still run.
     */
    override fun <E : Event> emit(event: E) {
        this.listeners.forEach { listener ->
            try {
                when (event.type) {
                    SessionManagerEvents.ConnectionStateChanged.toString() -> {
                        listener.onConnectionStateChanged(event as ConnectionStateChanged)
                    }
                    SessionManagerEvents.SessionEnded.toString() -> {
                        listener.onSessionEnded(event as SessionEnded)
                    }
                    SessionManagerEvents.SessionStarted.toString() -> {
                        listener.onSessionStarted(event as SessionStarted)
                    }
                }
            } catch (error: Exception) {
                Timber.d(error, "Failed to emit event: $event")
            }
        }
    }

    /**
     * When entering Foreground (app is visible)
     */
    override fun enteringForeground() {
        // Both sources are added here and removed in enteringBackground, so no state updates
        // arrive while the app is in the background.
        googleSessionManager.addSessionManagerListener(this, CastSession::class.java)
        // If getSharedInstance() returns null, the cast state listener is simply not added.
        CastContext.getSharedInstance()?.addCastStateListener(castStateListener)
    }

    /**
     * When entering Background (app no longer visible)
     */
    override fun enteringBackground() {
        googleSessionManager.removeSessionManagerListener(this, CastSession::class.java)
        CastContext.getSharedInstance()?.removeCastStateListener(castStateListener)
    }

    /**
     * Callback mapping: starting and resuming give Connecting, started and resumed give Connected,
     * ending gives Disconnecting, and failures, ended and suspended give Disconnected.
     */
    override fun onSessionStarting(googleSession: CastSession) {
        handleConnectionStateChanged(googleSession, ConnectionStates.Connecting)
    }

    override fun onSessionStarted(
        googleSession: CastSession,
        sessionId: String,
    ) {
        handleConnectionStateChanged(googleSession, ConnectionStates.Connected)
    }

    override fun onSessionStartFailed(
        googleSession: CastSession,
        errorCode: Int,
    ) {
        logErrorCode("onSessionStartFailed", errorCode)
        handleConnectionStateChanged(googleSession, ConnectionStates.Disconnected)
    }

    override fun onSessionEnding(googleSession: CastSession) {
        handleConnectionStateChanged(googleSession, ConnectionStates.Disconnecting)
    }

    override fun onSessionEnded(
        googleSession: CastSession,
        errorCode: Int,
    ) {
        logErrorCode("onSessionEnded", errorCode)
        handleConnectionStateChanged(googleSession, ConnectionStates.Disconnected)
    }

    override fun onSessionResuming(
        googleSession: CastSession,
        sessionId: String,
    ) {
        handleConnectionStateChanged(googleSession, ConnectionStates.Connecting)
    }

    override fun onSessionResumed(
        googleSession: CastSession,
        wasSuspended: Boolean,
    ) {
        handleConnectionStateChanged(googleSession, ConnectionStates.Connected)
    }

    override fun onSessionResumeFailed(
        googleSession: CastSession,
        errorCode: Int,
    ) {
        logErrorCode("onSessionResumeFailed", errorCode)
        handleConnectionStateChanged(googleSession, ConnectionStates.Disconnected)
    }

    override fun onSessionSuspended(
        googleSession: CastSession,
        reason: Int,
    ) {
        // The suspension reason goes through the same logging as error codes.
        logErrorCode("onSessionSuspended", reason)
        handleConnectionStateChanged(googleSession, ConnectionStates.Disconnected)
    }

    private fun logErrorCode(
        tag: String,
        errorCode: Int,
    ) {
        // Title and asset id are null when nothing is being cast. The status code is translated to
        // a cast reason code through the shared CastContext.
        val assetId = castProvider.castedVideo.value?.assetId
        val title = castProvider.castedVideo.value?.title
        val castReason = CastContext.getSharedInstance()?.getCastReasonCodeForCastStatusCode(errorCode)
        Timber.w("$tag title [$title] assetId [$assetId] error code [$errorCode] cast reason code [$castReason]")
    }
}
