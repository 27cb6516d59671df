/*
 * Session event carrying the receiver state as a string, which defaults to "Unknown".
 */
package com.brimerix.unifiedsender.event.session

import com.brimerix.unifiedsender.event.Event

class ReceiverStateChanged(val receiverState: String = "Unknown"): Event(SessionEvents.ReceiverStateChanged.toString()) {

    override fun toString(): String {
        return "Session.ReceiverStateChanged { type='$type', receiverState='$receiverState' }"
    }
}
