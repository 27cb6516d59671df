/*
 * Connection states whose toString yields the prefixed state string rather than the constant name.
 */
package se.tv4.cc3.constants

enum class ConnectionStates(val state: String) {
    Connected("ConnectionStates.Connected"),
    Connecting("ConnectionStates.Connecting"),
    Disconnected("ConnectionStates.Disconnected"),
    Disconnecting("ConnectionStates.Disconnecting");

    override fun toString(): String = state
}
