package se.tv4.cc3.dto

/**
 * @class Device
 *
 * @property name Name of the device
 * @property description Description of the device
 */
data class Device(
    val id: String = "",
    val name: String = "",
    val description: String? = "",
    internal val routeId: String = ""
)
