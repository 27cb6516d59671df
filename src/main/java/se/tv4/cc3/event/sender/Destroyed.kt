package se.tv4.cc3.event.sender

import se.tv4.cc3.event.Event

class Destroyed : Event(SenderEvents.Destroyed.toString()) {
    override fun toString(): String = "Sender.Destroyed { type='${type}'}"
}
