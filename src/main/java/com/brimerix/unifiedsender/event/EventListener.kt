/*
 * Callback that EventEmitter invokes with each emitted event of a registered type.
 */
package com.brimerix.unifiedsender.event

interface EventListener {
    fun onEvent(event: Event)
}
