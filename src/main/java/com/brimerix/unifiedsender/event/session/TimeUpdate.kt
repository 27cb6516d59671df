/*
 * Session event carrying the playback position and duration, plus an optional epoch timestamp that
 * is also exposed as a Date; its text form prints all of them.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

import java.util.Date

class TimeUpdate(val currentTime: Double, val duration: Double, val currentTimeEpoch: Double? = null): Event(SessionEvents.TimeUpdate.toString()) {

    /**
     * The epoch value is read as seconds, and toLong drops the fraction before scaling to
     * milliseconds, so 12.7 becomes 12000 ms; a null epoch gives a null Date.
     */
    val currentTimeDate: Date?
        get() = if (currentTimeEpoch != null) Date(currentTimeEpoch.toLong() * 1000) else null

    override fun toString(): String {
        return "Session.TimeUpdate { " +
                "type='" + type + "', " +
                "currentTime='" + currentTime + "', " +
                "duration='" + duration + "', " +
                "currentTimeEpoch='" + currentTimeEpoch + "', " +
                "currentTimeDate='" + currentTimeDate + "' " +
                "}"
    }
}
