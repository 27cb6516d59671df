/*
 * Session event carrying a SessionState; it uses "session:destroyed", unlike the sender package's
 * Destroyed.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.dto.SessionState
import com.brimerix.unifiedsender.event.Event

class Destroyed(val sessionState: SessionState): Event(SessionEvents.Destroyed.toString()) {

    override fun toString(): String {
        return "Session.Destroyed { type='$type', sessionState='$sessionState' }"
    }
}
