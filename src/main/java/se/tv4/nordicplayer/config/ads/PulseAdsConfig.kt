/*
 * Holds the settings for requesting ads from a Pulse host as an immutable value built in one
 * constructor call; appBundle falls back to appId when it is not passed.
 */
package se.tv4.nordicplayer.config.ads

/**
 * Any use draws a deprecation warning; appId, playStoreUrl, deviceId, platform, pulseHostUrl and
 * referrerUrl have no defaults, so callers must pass them, even the nullable platform.
 */
@Deprecated(message = "Not used will be removed in the future")
data class PulseAdsConfig(
    val appId: String,
    val appBundle: String = appId,
    val playStoreUrl: String,
    val deviceId: String,
    val platform: String?,
    val pulseHostUrl: String,
    val referrerUrl: String,
    val tags: String? = null,
    val maxAdHeight: Int = 0,
    val showNoPrerollsOnResume: Boolean = false,
    val appCategory: String? = null,
    val usePersistentIdForRequestAdvertisingId: Boolean = true,
    val useCustomParametersForGdpr: Boolean = false,
    val useExtendedParameterSetForVelnodex: Boolean = false
)
