package se.tv4.nordicplayer.config.tracking

public data class NpawTrackingConfig(
    val appName: String,
    val playerId: String,
    val accountCode: String,
    val serviceName: String,
    val transactionCode: String,
    val reactNativePlayerInfo: ReactNativePlayerInfo? = null,
)
