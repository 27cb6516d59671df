/*
 * Wraps a value for one-time handling: the first getContentIfNotHandled returns it and later calls
 * return null, while peekContent always returns it.
 */
package se.tv4.fotbollskanalen.utils

import java.util.concurrent.atomic.AtomicBoolean

class Event<out T>(private val content: T) {

    private val hasBeenHandled = AtomicBoolean(false)

    fun getContentIfNotHandled(): T? {
        // getAndSet checks and marks in one atomic step, so only one caller gets the content.
        return if (hasBeenHandled.getAndSet(true)) {
            null
        } else {
            content
        }
    }

    fun peekContent(): T = content
}

fun <T> T.toEvent(): Event<T> = Event(this)
