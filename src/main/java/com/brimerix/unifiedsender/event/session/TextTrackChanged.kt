/*
 * Session event carrying the new text track's language, which must be non-null.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class TextTrackChanged(val language: String): Event(SessionEvents.TextTrackChanged.toString()) {

    override fun toString(): String {
        return "Session.TextTrackChanged { type='$type', language='$language' }"
    }
}
