package com.brimerix.unifiedsender

import com.brimerix.unifiedsender.event.sender.ConnectionStateChanged
import com.brimerix.unifiedsender.event.sender.Destroyed
import com.brimerix.unifiedsender.event.sender.DevicesChanged
import com.brimerix.unifiedsender.event.sender.SessionEnded
import com.brimerix.unifiedsender.event.sender.SessionStarted

/**
 * Every callback has an empty default body, so an implementation overrides only the events it
 * cares about. Sender calls them from emit() inside a try/catch, so a throwing callback is logged
 * and does not stop other listeners.
 */
interface ISenderListener {
    /**
     * Gets called when the sender enters the background
     * */
    fun onEnterBackground() {}

    /**
     * Gets called when the sender enters the foreground
     * */
    fun onEnterForeground() {}

    /**
     * Gets called when the sender changed the state to destroyed
     * */
    fun onDestroyed(event: Destroyed) {}

    /**
     * Gets called on device changed event emitted
     * */
    fun onDevicesChanged(event: DevicesChanged) {}

    /**
     * Gets called on connection state changed event emitted
     * */
    fun onConnectionStateChanged(event: ConnectionStateChanged) {}

    /**
     * Gets called when the user has received a session
     * */
    fun onSessionStarted(event: SessionStarted) {}

    /**
     * Gets called when the user has lost a session
     * */
    fun onSessionEnded(event: SessionEnded) {}
}
