/*
 * Lets an owner release a device state manager through destroy.
 */
package se.tv4.nordicplayer.devicestate

internal interface DeviceStateManager {
    fun destroy()
}
