/*
 * Sender event carrying a ConnectionStates value; its event string comes from SenderEvents, whose
 * toString yields the colon-separated name.
 */
package com.brimerix.unifiedsender.event.sender

import com.brimerix.unifiedsender.constants.ConnectionStates
import com.brimerix.unifiedsender.event.Event

class ConnectionStateChanged(val connectionState: ConnectionStates): Event(SenderEvents.ConnectionStateChanged.toString()) {

    override fun toString(): String {
        return "Sender.ConnectionStateChanged { type='$type', connectionState='$connectionState' }"
    }
}
