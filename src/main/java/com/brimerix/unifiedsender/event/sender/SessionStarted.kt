/*
 * Sender event carrying the started Session, whose own toString is embedded in this event's text.
 */
package com.brimerix.unifiedsender.event.sender

import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.session.Session

class SessionStarted(val session: Session): Event(SenderEvents.SessionStarted.toString()) {

    override fun toString(): String {
        return "Sender.SessionStarted { type='$type', session='$session' }"
    }
}
