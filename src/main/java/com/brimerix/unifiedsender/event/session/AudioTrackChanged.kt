/*
 * Session event carrying the new audio track's language, which must be non-null.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class AudioTrackChanged(val language: String): Event(SessionEvents.AudioTrackChanged.toString()) {

    override fun toString(): String {
        return "Session.AudioTrackChanged { type='$type', language='$language' }"
    }
}
