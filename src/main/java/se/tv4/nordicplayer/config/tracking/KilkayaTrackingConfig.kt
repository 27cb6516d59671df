/*
 * Immutable value that pairs the Kilkaya app identifier with its base URL.
 */
package se.tv4.nordicplayer.config.tracking

public data class KilkayaTrackingConfig(
    val appId: String,
    val baseUrl: String,
)
