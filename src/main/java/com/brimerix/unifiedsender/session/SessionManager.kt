/*
 * Bridges the Cast framework's session callbacks into the library's own session model and events.
 * Each Cast callback maps to a ConnectionStates value and passes through
 * handleConnectionStateChanged. That method tears down any current Session and builds a new one
 * only on Connected. It then emits ConnectionStateChanged, followed by SessionStarted when a
 * session exists. Each Session is registered with the LifecycleManager, and its remote media
 * client is handed to the shared TrackManager, so track queries work only while connected. Cast
 * callbacks are subscribed in enteringForeground and unsubscribed in enteringBackground.
 */
package com.brimerix.unifiedsender.session

import android.content.Intent

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager as GoogleSessionManager
import com.google.android.gms.cast.framework.SessionManagerListener as GoogleSessionManagerListener
import com.brimerix.unifiedsender.Options
import com.brimerix.unifiedsender.constants.ConnectionStates
import com.brimerix.unifiedsender.dto.SessionState
import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.Listenable
import com.brimerix.unifiedsender.event.sessionmanager.ConnectionStateChanged
import com.brimerix.unifiedsender.event.sessionmanager.SessionEnded
import com.brimerix.unifiedsender.event.sessionmanager.SessionManagerEvents
import com.brimerix.unifiedsender.event.sessionmanager.SessionStarted
import com.brimerix.unifiedsender.lifecycle.ILifecycleAware
import com.brimerix.unifiedsender.lifecycle.LifecycleManager
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.track.TrackManager

class SessionManager(
    private val options: Options,
    private val googleSessionManager: GoogleSessionManager,
    private val lifecycleManager: LifecycleManager,
    private val trackManager: TrackManager
) :
        Listenable<SessionManagerListener>(), GoogleSessionManagerListener<CastSession>,
        ILifecycleAware {
    private val logger: Logger = Logger(this::class.java.simpleName)

    /**
     * Non-null only after a Connected callback, and replaced or cleared on every later callback.
     */
    var session: Session? = null
    /**
     * Starts as Disconnected until the first Cast callback arrives.
     */
    var connectionState: ConnectionStates = ConnectionStates.Disconnected

    /**
     * Detaches the track manager even when no session exists, so track queries return null
     * afterwards. SessionEnded is emitted only if a session was actually present. It carries the
     * passed state, or otherwise the session's own last sessionState read before destroy.
     */
    private fun clearSession(sessionState: SessionState? = null) {
        trackManager.disconnect()
        if (this.session != null) {
            lifecycleManager.unregisterComponent(this.session!!)
            val state = sessionState ?: this.session!!.sessionState
            this.session!!.destroy()
            this.session = null
            this.emit(SessionEnded(state))
        }
    }

    /**
     * Clearing first keeps at most one Session registered and wired to the track manager. The
     * track manager is connected before the new session is published in the field.
     */
    private fun createSession(googleSession: CastSession) {
        this.clearSession()
        val session = Session(options, googleSession, trackManager)
        lifecycleManager.registerComponent(session)
        trackManager.connect(session.castRemoteMediaClient)
        this.session = session
    }

    /**
     * connectionState is assigned before clearSession, so listeners handling SessionEnded already
     * see the new state. For example, onSessionEnding sends SessionEnded, then
     * ConnectionStateChanged(Disconnecting). A second Connected callback, such as resumed after
     * started, destroys and rebuilds the Session, emitting SessionEnded and later SessionStarted
     * again.
     */
    private fun handleConnectionStateChanged(
        fromListener: String,
        googleSession: CastSession,
        newConnectionState: ConnectionStates
    ) {
        this.connectionState = newConnectionState
        this.clearSession()
        if (connectionState == ConnectionStates.Connected) {
            this.createSession(googleSession)
        }
        logger.verbose(
            fromListener,
            "Emitting sessionmanager:connectionstatechanged: ${this.connectionState}"
        )
        this.emit(ConnectionStateChanged(this.connectionState))
        if (this.session != null) {
            this.emit(SessionStarted(this.session!!))
        }
    }

    /**
     * Only asks the Cast framework to end the session; the resulting callbacks drive the state
     * changes here.
     */
    internal fun endSession(stopCasting: Boolean) {
        this.googleSessionManager.endCurrentSession(stopCasting)
    }

    internal fun startSession(intent: Intent) {
        this.googleSessionManager.startSession(intent)
    }

    /**
     * Dispatches on the event's type string to the matching listener method and ignores any other
     * type. An exception from one listener is logged and does not stop delivery to the remaining
     * listeners.
     */
    override fun <E : Event> emit(event: E) {
        listeners.forEach {
            try {
                when (event.type) {
                    SessionManagerEvents.ConnectionStateChanged.toString() ->
                            it.onConnectionStateChanged(event as ConnectionStateChanged)
                    SessionManagerEvents.SessionEnded.toString() ->
                            it.onSessionEnded(event as SessionEnded)
                    SessionManagerEvents.SessionStarted.toString() ->
                            it.onSessionStarted(event as SessionStarted)
                }
            } catch (e: Exception) {
                logger.warn("emit", "Failed to emit event: $event, Exception: $e")
            }
        }
    }

    /**
     * While unsubscribed, Cast callbacks are not received, so session and connectionState keep
     * their last values.
     */
    override fun enteringBackground() {
        googleSessionManager.removeSessionManagerListener(this, CastSession::class.java)
    }

    override fun enteringForeground() {
        googleSessionManager.addSessionManagerListener(this, CastSession::class.java)
    }

    override fun onSessionStarting(googleSession: CastSession) {
        this.handleConnectionStateChanged(
            "onSessionStarting",
            googleSession,
            ConnectionStates.Connecting
        )
    }

    /**
     * sessionId is not used; only the mapping to Connected matters.
     */
    override fun onSessionStarted(googleSession: CastSession, sessionId: String) {
        this.handleConnectionStateChanged(
            "onSessionStarted",
            googleSession,
            ConnectionStates.Connected
        )
    }

    override fun onSessionStartFailed(googleSession: CastSession, errorCode: Int) {
        this.handleConnectionStateChanged(
            "onSessionStartFailed",
            googleSession,
            ConnectionStates.Disconnected
        )
    }

    override fun onSessionEnding(googleSession: CastSession) {
        this.handleConnectionStateChanged(
            "onSessionEnding",
            googleSession,
            ConnectionStates.Disconnecting
        )
    }

    override fun onSessionEnded(googleSession: CastSession, errorCode: Int) {
        this.handleConnectionStateChanged(
            "onSessionEnded",
            googleSession,
            ConnectionStates.Disconnected
        )
    }

    override fun onSessionResuming(googleSession: CastSession, sessionId: String) {
        this.handleConnectionStateChanged(
            "onSessionResuming",
            googleSession,
            ConnectionStates.Connecting
        )
    }

    override fun onSessionResumed(googleSession: CastSession, wasSuspended: Boolean) {
        this.handleConnectionStateChanged(
            "onSessionResumed",
            googleSession,
            ConnectionStates.Connected
        )
    }

    override fun onSessionResumeFailed(googleSession: CastSession, errorCode: Int) {
        this.handleConnectionStateChanged(
            "onSessionResumeFailed",
            googleSession,
            ConnectionStates.Disconnected
        )
    }

    /**
     * A suspension is treated as Disconnected, so the Session is destroyed, and a later
     * onSessionResumed builds a fresh one.
     */
    override fun onSessionSuspended(googleSession: CastSession, reason: Int) {
        this.handleConnectionStateChanged(
            "onSessionSuspended",
            googleSession,
            ConnectionStates.Disconnected
        )
    }
}
