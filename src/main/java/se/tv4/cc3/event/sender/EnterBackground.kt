/*
 * Sender event with no payload, typed by SenderEvents.EnterBackground.
 */
package se.tv4.cc3.event.sender

import com.brimerix.unifiedsender.event.Event

class EnterBackground: Event(SenderEvents.EnterBackground.toString()) {
    override fun toString(): String = "Sender.EnterBackground { type='${type}' }"
}
