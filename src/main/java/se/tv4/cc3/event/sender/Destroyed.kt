/*
 * Sender event with no payload, typed by SenderEvents.Destroyed.
 */
package se.tv4.cc3.event.sender

import com.brimerix.unifiedsender.event.Event

class Destroyed : Event(SenderEvents.Destroyed.toString()) {
    override fun toString(): String = "Sender.Destroyed { type='${type}'}"
}
