/*
 * Session event for stopped content; the reason defaults to "Unknown" when none is given.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class ContentStopped(val reason: String = "Unknown"): Event(SessionEvents.ContentStopped.toString()) {

    override fun toString(): String {
        return "Session.ContentStopped { type='$type', reason='$reason' }"
    }
}
