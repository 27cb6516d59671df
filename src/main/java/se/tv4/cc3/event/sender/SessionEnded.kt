/*
 * Sender event with no payload; its type string equals the session manager's SessionEnded.
 */
package se.tv4.cc3.event.sender

import com.brimerix.unifiedsender.event.Event

class SessionEnded : Event(SenderEvents.SessionEnded.toString()) {
    override fun toString(): String = "Sender.SessionEnded { type='${type}'}"
}
