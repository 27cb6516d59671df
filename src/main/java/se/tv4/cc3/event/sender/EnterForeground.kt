/*
 * Sender event with no payload, typed by SenderEvents.EnterForeground.
 */
package se.tv4.cc3.event.sender

import com.brimerix.unifiedsender.event.Event

class EnterForeground: Event(SenderEvents.EnterForeground.toString()) {
    override fun toString(): String = "Sender.EnterForeground { type='${type}' }"
}
