/*
 * Session manager event carrying a connection state; unlike the sender's version, its toString
 * prints only the type.
 */
package se.tv4.cc3.event.sessionmanager

import se.tv4.cc3.constants.ConnectionStates
import com.brimerix.unifiedsender.event.Event

class ConnectionStateChanged(val connectionState: ConnectionStates): Event(SessionManagerEvents.ConnectionStateChanged.toString()) {
    override fun toString(): String = "SessionManager.ConnectionStateChanged { type='${type}' }"
}
