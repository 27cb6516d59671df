package com.brimerix.unifiedsender.device

import androidx.core.util.Consumer
import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.devicemanager.DevicesChanged

/**
 * A class for managing a collection of [Consumer]s that listen for [DeviceManager] events and data.
 *
 * @param emitter A [Consumer] instance to be called when [Event]s are emitted.
 */
class DeviceManagerListener(private val emitter: Consumer<Event>) {
  /**
   * Forwards the event unchanged to the emitter; DeviceManager calls this only for DevicesChanged
   * events.
   */
  fun onDevicesChanged(event: DevicesChanged) {
    emitter.accept(event)
  }
}
