/*
 * An abstract base that overrides every callback of the sender listener interface with an empty
 * body, so a subclass overrides only the events it needs.
 */
package com.brimerix.unifiedsender

import com.brimerix.unifiedsender.event.sender.ConnectionStateChanged
import com.brimerix.unifiedsender.event.sender.Destroyed
import com.brimerix.unifiedsender.event.sender.DevicesChanged
import com.brimerix.unifiedsender.event.sender.SessionEnded
import com.brimerix.unifiedsender.event.sender.SessionStarted

/**
 * These empty bodies match the interface's own defaults.
 */
abstract class SenderListener: ISenderListener {
    override fun onEnterBackground() {}
    override fun onEnterForeground() {}
    override fun onDestroyed(event: Destroyed) {}
    override fun onDevicesChanged(event: DevicesChanged) {}
    override fun onConnectionStateChanged(event: ConnectionStateChanged) {}
    override fun onSessionStarted(event: SessionStarted) {}
    override fun onSessionEnded(event: SessionEnded) {}
}
