/*
 * Describes an advertisement break; only isActive and hasBeenWatched can change after
 * construction.
 */
package se.tv4.cc3.dto

data class AdvertisementBreak(
    var isActive: Boolean = false,
    val advertisements: List<Advertisement>?,
    val completion: Double,
    val duration: Double,
    val isEmbedded: Boolean,
    val id: String,
    val position: Double,
    var hasBeenWatched: Boolean
)
