/*
 * Pairs a cc3 device with a connected flag; name and friendlyName both give the device's name.
 */
package se.tv4.nordicplayer.player.cast

import se.tv4.cc3.dto.Device

data class CastDevice(
    val isConnected: Boolean,
    val device: Device,
) {
    val name: String
        get() = device.name

    val friendlyName: String
        get() = device.name
}
