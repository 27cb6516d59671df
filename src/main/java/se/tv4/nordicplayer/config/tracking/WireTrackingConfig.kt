package se.tv4.nordicplayer.config.tracking

/**
 * Settings for periodic endpoint tracking, reporting every 15000 ms unless another interval is
 * given.
 */
data class WireTrackingConfig(
    val endpointUrl: String,
    val serviceName: String,
    val clientName: String,
    val isUserLoggedIn: Boolean,
    val deviceId: String,
    val trackingIntervalMs: Long = 15000
)
