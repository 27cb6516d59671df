/*
 * Sender event carrying a SessionState; it shares its class name with the session package's
 * Destroyed but uses "sender:destroyed".
 */
package com.brimerix.unifiedsender.event.sender

import com.brimerix.unifiedsender.dto.SessionState
import com.brimerix.unifiedsender.event.Event

class Destroyed(val sessionState: SessionState): Event(SenderEvents.Destroyed.toString()) {

    override fun toString(): String {
        return "Sender.Destroyed { type='$type', sessionState='$sessionState' }"
    }
}
