/*
 * Session event for an ended advertisement break; id is optional and defaults to null.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class AdvertisementBreakEnded(val id: String? = null): Event(SessionEvents.AdvertisementBreakEnded.toString()) {

    override fun toString(): String {
        return "Session.AdvertisementBreakEnded { type='$type', id='$id' }"
    }
}
