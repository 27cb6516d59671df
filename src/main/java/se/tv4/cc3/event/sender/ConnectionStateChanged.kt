/*
 * Sender event carrying a connection state; its type comes from SenderEvents, so it differs from
 * the session manager's event of the same name.
 */
package se.tv4.cc3.event.sender

import se.tv4.cc3.constants.ConnectionStates
import com.brimerix.unifiedsender.event.Event

class ConnectionStateChanged(val connectionState: ConnectionStates): Event(SenderEvents.ConnectionStateChanged.toString()) {
    override fun toString(): String = "Sender.ConnectionStateChanged { type='${type}', connectionState='${connectionState}' }"
}
