package se.tv4.cc3.event.sender

import se.tv4.cc3.event.Event

class SessionEnded : Event(SenderEvents.SessionEnded.toString()) {
    override fun toString(): String = "Sender.SessionEnded { type='${type}'}"
}
