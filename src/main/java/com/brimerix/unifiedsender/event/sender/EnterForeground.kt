/*
 * Sender event with no payload, tagged with the "sender:enterforeground" string.
 */
package com.brimerix.unifiedsender.event.sender

import com.brimerix.unifiedsender.event.Event

class EnterForeground: Event(SenderEvents.EnterForeground.toString()) {

    override fun toString(): String {
        return "Sender.EnterForeground { type='$type' }"
    }
}
