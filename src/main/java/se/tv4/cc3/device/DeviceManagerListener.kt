/*
 * Forwards each DevicesChanged event unchanged to the Consumer supplied at construction.
 */
package se.tv4.cc3.device

import androidx.core.util.Consumer
import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.event.devicemanager.DevicesChanged

class DeviceManagerListener(private val emitter: Consumer<Event>) {
    fun onDevicesChanged(event: DevicesChanged) {
        emitter.accept(event)
    }
}
