/*
 * Describes an advertisement break, its advertisements, position and timing.
 */
package com.brimerix.unifiedsender.dto

data class AdvertisementBreak(
    var active: Boolean = false,
    val advertisements: List<Advertisement>?,
    val completion: Double,
    val duration: Double,
    val embedded: Boolean,
    val id: String,
    val position: Double,
    var watched: Boolean
) {
    override fun toString(): String =
        "AdvertisementBreak {active='$active', advertisements='$advertisements', completion='$completion', " +
            "duration='$duration', embedded='$embedded', id='$id', position='$position', watched='$watched' }"
}
