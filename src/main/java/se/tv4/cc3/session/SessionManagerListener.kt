/*
 * Adapts session manager callbacks into events. Each callback forwards its event unchanged to the
 * supplied consumer, so one consumer receives connection, start and end events alike.
 */
package se.tv4.cc3.session

import androidx.core.util.Consumer
import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.event.sessionmanager.ConnectionStateChanged
import se.tv4.cc3.event.sessionmanager.SessionEnded
import se.tv4.cc3.event.sessionmanager.SessionStarted

class SessionManagerListener(
    private val emitter: Consumer<Event>,
) {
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
