/*
 * Sender event with no payload, tagged with the "sender:enterbackground" string.
 */
package com.brimerix.unifiedsender.event.sender

import com.brimerix.unifiedsender.event.Event

class EnterBackground: Event(SenderEvents.EnterBackground.toString()) {

    override fun toString(): String {
        return "Sender.EnterBackground { type='$type' }"
    }
}
