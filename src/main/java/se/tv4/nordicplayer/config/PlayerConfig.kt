package se.tv4.nordicplayer.config

import se.tv4.nordicplayer.config.ads.AdsConfig
import se.tv4.nordicplayer.config.ads.PulseAdsConfig
import se.tv4.nordicplayer.config.tracking.KilkayaTrackingConfig
import se.tv4.nordicplayer.config.tracking.TrackingConfig

/**
 * Immutable: replacedAppId and applyPlayerSettings return copies and leave this instance
 * unchanged. replacedAppId never creates a missing config. A null adsConfig, Pulse part,
 * trackingConfig or Kilkaya part stays null, so the new appId reaches only features already
 * present.
 */
data class PlayerConfig(
    val appName: String,
    val appVersion: String,
    val playbackApiConfig: PlaybackApiConfig,
    val offlineConfig: OfflineConfig? = null,
    val adsConfig: AdsConfig? = null,
    val trackingConfig: TrackingConfig? = null,
    val playerSettings: PlayerSettings = PlayerSettings(),
) {
    companion object {
        private const val MAX_SOFTWARE_DECODER_AD_HEIGHT = 576
    }

    /**
     * Replace all occurrences of the appId with the provided appId.
     *
     * The current appId may appear in any ad or tracking feature, and must be updated for all of them.
     *
     * @param appId The new appId
     */
    fun replacedAppId(
        appId: String,
        changePulseAppBundle: Boolean = true
    ): PlayerConfig = copy(
        adsConfig = adsConfig?.copy(
            pulseAdsConfig = adsConfig.pulseAdsConfig?.copy(
                appId = appId,
                appBundle = if (changePulseAppBundle) appId else adsConfig.pulseAdsConfig.appBundle,
            )
        ),
        trackingConfig = trackingConfig?.copy(
            kilkayaTrackingConfig = trackingConfig.kilkayaTrackingConfig?.copy(
                appId = appId
            )
        )
    )

    /**
     * Returns a modified [PlayerConfig] with updated [playerSettings].
     */
    fun applyPlayerSettings(
        modify: PlayerSettings.() -> PlayerSettings
    ) = copy(playerSettings = playerSettings.modify())
}
