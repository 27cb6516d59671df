package se.tv4.nordicplayer.config.tracking

/**
 * Plugin identifiers; a changed accountCode makes the plugin re-initialize.
 */
data class YouboraTrackingConfig(
    val appIdentifier: String,
    val accountCode: String,
    val shortAppName: String,
    val serviceName: String,
    val transactionCode: String
)
