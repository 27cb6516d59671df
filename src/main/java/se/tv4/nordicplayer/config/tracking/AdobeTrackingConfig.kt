/*
 * Carries a single app OS string as tracking configuration.
 */
package se.tv4.nordicplayer.config.tracking

class AdobeTrackingConfig(
    val appOS: String
)
