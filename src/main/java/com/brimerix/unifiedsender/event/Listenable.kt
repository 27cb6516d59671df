/*
 * Base for classes holding a duplicate-free copy-on-write list of typed listeners; subclasses
 * implement emit to notify them, and add and remove return this for chaining.
 */
package com.brimerix.unifiedsender.event

import java.util.concurrent.CopyOnWriteArrayList

abstract class Listenable<T> {
    protected var listeners = CopyOnWriteArrayList<T>()

    fun addListener(listener: T): Listenable<T> {
        if (!listeners.contains(listener)) listeners.add(listener)
        return this
    }

    fun removeListener(listener: T): Listenable<T> {
        listeners.remove(listener)
        return this
    }

    internal abstract fun <E: Event> emit(event: E)
}
