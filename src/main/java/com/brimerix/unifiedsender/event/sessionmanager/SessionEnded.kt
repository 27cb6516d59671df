/*
 * Session manager event that carries the final session state and prints it, together with the
 * event type, from toString.
 */
package com.brimerix.unifiedsender.event.sessionmanager

import com.brimerix.unifiedsender.dto.SessionState
import com.brimerix.unifiedsender.event.Event

class SessionEnded(val sessionState: SessionState) : Event(SessionManagerEvents.SessionEnded.toString()) {

    override fun toString(): String {
        return "SessionManager.SessionEnded { " +
                "type='" + type + "', " +
                "sessionState='" + sessionState + "' " +
                "}"
    }
}
