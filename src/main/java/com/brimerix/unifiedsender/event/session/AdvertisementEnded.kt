/*
 * Session event with no payload, tagged with the "session:advertisementended" string.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class AdvertisementEnded: Event(SessionEvents.AdvertisementEnded.toString()) {

    override fun toString(): String {
        return "Session.AdvertisementEnded { type='$type' }"
    }
}
