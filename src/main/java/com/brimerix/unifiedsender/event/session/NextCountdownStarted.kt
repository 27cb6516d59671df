/*
 * Session event with no payload, tagged with the "session:nextcountdownstarted" string.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class NextCountdownStarted: Event(SessionEvents.NextCountdownStarted.toString()) {

    override fun toString(): String {
        return "Session.NextCountdownStarted { type='$type' }"
    }
}
