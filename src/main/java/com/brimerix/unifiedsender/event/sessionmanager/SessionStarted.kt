/*
 * Session manager event carrying the started Session; toString embeds the session's own string
 * form after the event type.
 */
package com.brimerix.unifiedsender.event.sessionmanager

import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.session.Session

class SessionStarted(val session: Session) : Event(SessionManagerEvents.SessionStarted.toString()) {

    override fun toString(): String {
        return "SessionManager.SessionStarted { " +
                "type='" + type + "', " +
                "session='" + session + "' " +
                "}"
    }
}
