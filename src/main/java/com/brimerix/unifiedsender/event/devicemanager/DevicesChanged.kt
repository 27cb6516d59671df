/*
 * Device manager event carrying a device list; its event string differs from the sender package's
 * class of the same name.
 */
package com.brimerix.unifiedsender.event.devicemanager

import com.brimerix.unifiedsender.dto.Device
import com.brimerix.unifiedsender.event.Event

class DevicesChanged(val devices: List<Device>): Event(DeviceManagerEvents.DevicesChanged.toString()) {

    override fun toString(): String {
        return "DeviceManager.DevicesChanged { type='$type', devices='$devices' }"
    }
}
