/*
 * Sender event carrying a device list; it is tagged "sender:deviceschanged", unlike the device
 * manager's class of the same name.
 */
package com.brimerix.unifiedsender.event.sender

import com.brimerix.unifiedsender.dto.Device
import com.brimerix.unifiedsender.event.Event

class DevicesChanged(val devices: List<Device>): Event(SenderEvents.DevicesChanged.toString()) {

    override fun toString(): String {
        return "Sender.DevicesChanged { type='$type', devices='$devices' }"
    }
}
