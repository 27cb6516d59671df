/*
 * Adapts session manager events to one Consumer callback. Each typed handler forwards its event
 * unchanged to the same emitter, so the consumer must tell the event kinds apart itself.
 */
package com.brimerix.unifiedsender.session

import androidx.core.util.Consumer

import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.sessionmanager.ConnectionStateChanged
import com.brimerix.unifiedsender.event.sessionmanager.SessionEnded
import com.brimerix.unifiedsender.event.sessionmanager.SessionStarted

class SessionManagerListener(private val emitter: Consumer<Event>) {
    fun onConnectionStateChanged(event: ConnectionStateChanged) {
        emitter.accept(event)
    }

    fun onSessionEnded(event: SessionEnded) {
        emitter.accept(event)
    }

    fun onSessionStarted(event: SessionStarted) {
        emitter.accept(event)
    }
}
