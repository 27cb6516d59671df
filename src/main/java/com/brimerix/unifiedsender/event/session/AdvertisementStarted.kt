/*
 * Session event with no payload, tagged with the "session:advertisementstarted" string.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class AdvertisementStarted: Event(SessionEvents.AdvertisementStarted.toString()) {

    override fun toString(): String {
        return "Session.AdvertisementStarted { type='$type' }"
    }
}
