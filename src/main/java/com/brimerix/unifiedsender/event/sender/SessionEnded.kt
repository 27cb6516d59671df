/*
 * Sender event carrying a SessionState, tagged with the "sessionmanager:sessionended" string from
 * SenderEvents.
 */
package com.brimerix.unifiedsender.event.sender

import com.brimerix.unifiedsender.dto.SessionState
import com.brimerix.unifiedsender.event.Event

class SessionEnded(val sessionState: SessionState): Event(SenderEvents.SessionEnded.toString()) {

    override fun toString(): String {
        return "Sender.SessionEnded { type='$type', sessionState='$sessionState' }"
    }
}
