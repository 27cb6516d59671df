/*
 * Session manager event carrying the new connection state; its toString prints only the event type
 * string, not the state value.
 */
package com.brimerix.unifiedsender.event.sessionmanager

import com.brimerix.unifiedsender.constants.ConnectionStates
import com.brimerix.unifiedsender.event.Event

class ConnectionStateChanged(val connectionState: ConnectionStates) : Event(SessionManagerEvents.ConnectionStateChanged.toString()) {

    override fun toString(): String {
        return "SessionManager.ConnectionStateChanged { " +
                "type='" + type +  "' " +
                "}"
    }
}
