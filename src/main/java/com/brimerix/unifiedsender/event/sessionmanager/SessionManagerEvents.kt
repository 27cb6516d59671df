/*
 * Lists the session manager event types; each constant's toString yields its string, which the
 * event classes pass as their type.
 */
package com.brimerix.unifiedsender.event.sessionmanager

enum class SessionManagerEvents(val event: String) {
    ConnectionStateChanged("sessionmanager:connectionstatechanged"),
    SessionEnded("sessionmanager:sessionended"),
    SessionStarted("sessionmanager:sessionstarted");

    override fun toString(): String {
        return event
    }
}
