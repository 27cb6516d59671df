/*
 * Session manager event with no payload, typed by SessionManagerEvents.SessionEnded.
 */
package se.tv4.cc3.event.sessionmanager

import com.brimerix.unifiedsender.event.Event

class SessionEnded : Event(SessionManagerEvents.SessionEnded.toString()) {
    override fun toString(): String = "SessionManager.SessionEnded { type='${type}' }"
}
