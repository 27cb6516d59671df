/*
 * Keeps listeners per event type and calls them in registration order when an event of that type
 * is emitted; each method returns the emitter for chaining.
 */
package com.brimerix.unifiedsender.event

class EventEmitter {
    private val listeners = HashMap<String, ArrayList<EventListener>>()

    fun emit(event: Event): EventEmitter {
        if (listeners.containsKey(event.type)) {
            // Iterates over a copy so a listener can call on or off during dispatch without
            // disturbing this loop.
            ArrayList(listeners[event.type]!!).forEach {
                it.onEvent(event)
            }
        }
        return this
    }

    fun on(event: String, listener: EventListener?): EventEmitter {
        if (!listeners.containsKey(event)) listeners[event] = ArrayList()
        if (!listeners[event]!!.contains(listener)) listeners[event]!!.add(listener!!)
        return this
    }

    fun off(event: String?, listener: EventListener?): EventEmitter {
        if (listeners.containsKey(event)) listeners[event]!!.remove(listener)
        return this
    }
}
