/*
 * Session event reporting the mute flag and the volume level, with a toString that prints the
 * event type alongside both values.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class VolumeChanged(val muted: Boolean, val volume: Double): Event(SessionEvents.VolumeChanged.toString()) {

    override fun toString(): String {
        return "Session.VolumeChanged { " +
                "type='" + type + "', " +
                "muted='" + muted + "', " +
                "volume='" + volume + "' " +
                "}"
    }
}
