/*
 * Session event with no payload, tagged "session:advertisementbreaksupdated", marking updated
 * advertisement breaks.
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class AdvertisementBreaksUpdated: Event(SessionEvents.AdvertisementBreaksUpdated.toString()) {

    override fun toString(): String {
        return "Session.AdvertisementBreaksUpdated { type='$type' }"
    }
}
