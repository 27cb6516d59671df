/*
 * Keeps a set of listeners of type T, so adding the same listener twice stores it once; each
 * subclass decides in emit how an event reaches them.
 */
package se.tv4.cc3.event

import com.brimerix.unifiedsender.event.Event

abstract class Listenable<T> {
    protected var listeners: MutableSet<T> = mutableSetOf()

    fun addListener(listener: T) {
        this.listeners.add(listener)
    }

    fun removeListener(listener: T) {
        this.listeners.remove(listener)
    }

    internal abstract fun <E : Event> emit(event: E)
}
