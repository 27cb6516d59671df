package se.tv4.cc3.event.sessionmanager

import se.tv4.cc3.event.Event

class SessionEnded : Event(SessionManagerEvents.SessionEnded.toString()) {
    override fun toString(): String = "SessionManager.SessionEnded { type='${type}' }"
}
