/*
 * Lists Cast session connection states, and toString gives each as a "ConnectionStates."-prefixed
 * string.
 */
package com.brimerix.unifiedsender.constants

enum class ConnectionStates(val state: String) {
    Connected("ConnectionStates.Connected"),
    Connecting("ConnectionStates.Connecting"),
    Disconnected("ConnectionStates.Disconnected"),
    Disconnecting("ConnectionStates.Disconnecting");

    override fun toString(): String = this.state
}
