/*
 * Base event whose mutable type string selects which registered listeners receive it.
 */
package com.brimerix.unifiedsender.event

open class Event(var type: String) {
    override fun toString(): String {
        return "Event { type='$type' }"
    }
}
