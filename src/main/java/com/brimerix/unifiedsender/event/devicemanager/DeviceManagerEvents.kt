/*
 * Maps each device manager event to the string that identifies it.
 */
package com.brimerix.unifiedsender.event.devicemanager

enum class DeviceManagerEvents(val event: String) {
    DevicesChanged("devicemanager:deviceschanged");

    override fun toString(): String {
        return event
    }
}
