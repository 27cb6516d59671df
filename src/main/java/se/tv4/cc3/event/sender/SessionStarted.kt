/*
 * Sender event carrying the started Session; its type string matches the session manager's
 * SessionStarted, though the classes differ.
 */
package se.tv4.cc3.event.sender

import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.session.Session

class SessionStarted(val session: Session) : Event(SenderEvents.SessionStarted.toString()) {
    override fun toString(): String = "Sender.SessionStarted { type='${type}', session='${session}' }"
}
