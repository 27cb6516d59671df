/*
 * Session event for a started advertisement break; id is optional and defaults to null.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class AdvertisementBreakStarted(val id: String? = null): Event(SessionEvents.AdvertisementBreakStarted.toString()) {

    override fun toString(): String {
        return "Session.AdvertisementBreakStarted { type='$type', id='$id' }"
    }
}
