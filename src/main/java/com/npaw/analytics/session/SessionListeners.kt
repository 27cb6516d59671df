package com.npaw.analytics.session

import com.npaw.core.sessions.NqsSession
import com.npaw.shared.core.sessions.Session.State as SessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Told when the active session has expired. */
fun interface OnSessionExpiredListener {
    fun onSessionExpired(session: Session)
}

/** Tells the session's expiry listeners when its active session expires. */
internal class SessionStateListener(private val session: Session) : (SessionState) -> Unit {
    override fun invoke(state: SessionState) {
        if (state == SessionState.EXPIRED) {
            session.arrayOnSessionExpiredListener.toList().forEach { it.onSessionExpired(session) }
        }
    }
}

/** Destroys a stopped session once its stop request is done, sent or not. */
internal class ExecuteCallback(private val session: NqsSession) : () -> Unit {
    override fun invoke() {
        session.updateState(SessionState.STOPPED)
        session.destroy()
    }
}

/** Waits until the requests of a stopping session have been answered. */
internal suspend fun stopInTimeout(session: NqsSession, scope: CoroutineScope) {
    while (scope.isActive && session.pendingRequests > 0) delay(20)
}

/** Waits until the active session of [session] is stopped or destroyed. */
internal suspend fun awaitSessionsDestroyed(session: Session) {
    while (session.activeSession?.let { !it.isDestroyed && it.state != SessionState.STOPPED } == true) delay(20)
}
