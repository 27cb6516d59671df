/*
 * Session manager event carrying the Session that began; toString includes the session's own
 * string form.
 */
package se.tv4.cc3.event.sessionmanager

import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.session.Session

class SessionStarted(val session: Session) : Event(SessionManagerEvents.SessionStarted.toString()) {
    override fun toString(): String = "SessionManager.SessionStarted { type='${type}', session='${session}' }"
}
