/*
 * Sender event carrying a device list; its type string sets it apart from the device manager's
 * DevicesChanged.
 */
package se.tv4.cc3.event.sender

import se.tv4.cc3.dto.Device
import com.brimerix.unifiedsender.event.Event

class DevicesChanged(val devices: List<Device>): Event(SenderEvents.DevicesChanged.toString()) {
    override fun toString(): String = "Sender.DevicesChanged { type='${type}', devices='${devices}' }"
}
