/*
 * Immutable value holding a client name and whether the user is logged in.
 */
package se.tv4.nordicplayer.config.tracking

public data class NordicVideoTrackingConfig(
    val clientName: String,
    val isUserLoggedIn: Boolean,
)
