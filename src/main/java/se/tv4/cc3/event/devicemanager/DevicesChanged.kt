/*
 * Event carrying a device list, with its type taken from DeviceManagerEvents.DevicesChanged;
 * toString prints the type and the list.
 */
package se.tv4.cc3.event.devicemanager

import se.tv4.cc3.dto.Device
import com.brimerix.unifiedsender.event.Event

class DevicesChanged(val devices: List<Device>): Event(DeviceManagerEvents.DevicesChanged.toString()) {
    override fun toString(): String = "DeviceManager.DevicesChanged { type='${type}', devices='${devices}' }"
}
