package se.tv4.nordicplayer.config.tracking

/**
 * Five identifiers are required; the other fields default to null, and HTTPS to true.
 */
public data class NpawTrackingConfig(
    val appName: String,
    val playerId: String,
    val accountCode: String,
    val serviceName: String,
    val transactionCode: String,
    val reactNativePlayerInfo: ReactNativePlayerInfo? = null,
    /** The FastData host (host:port) and its scheme, and the balancer API's base URL; null keeps NPAW's own. */
    val host: String? = null,
    val isHttps: Boolean = true,
    val balancerApiUrl: String? = null,
)
