/*
 * Holds tunable playback options as one immutable value where every field has a default, so
 * callers set only what differs and derive changed instances through copy.
 */
package se.tv4.nordicplayer.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import se.tv4.nordicplayer.video.SsaiProvider

/**
 * The nullable fields accept null in place of their defaults, and PlayerConfig.applyPlayerSettings
 * builds modified copies from this type.
 */
data class PlayerSettings(
    val defaultEndCreditsPositionFromEndMs: Long = 0,
    val maxNextContentAutoStartAmount: Int = 3,
    val enforcedSecurityLevel: SecurityLevel? = null,
    val allowSecurityLevelFallback: Boolean = true,
    val tunnelingEnabled: Boolean = false,
    val preferSoftwareVideoDecoder: Boolean = false,
    val forceCodecAsyncQueuing: Boolean = false,
    val initialBitrateEstimate: Long? = null,
    val subtitleFractionalSize: Float = getDefaultSubtitleFractionalSize(),
    val adImmunityTimeMs: Long? = 60_000L,
    val backgroundReloadVideoAfterMs: Long? = 50_000L,
    val backgroundCloseVideoDelayMs: Long? = 300_000L,
    val httpTimeoutMs: Long = 16_000L,
    val dnsFallbackLookupUrl: String = "https://1.1.1.1/dns-query",
    val dnsFallbackBootstrapIps: List<String> = listOf("1.1.1.1", "1.0.0.1"),
    val imageProxyUrl: String? = "https://images.example",
    val bufferingSettings: BufferingSettings? = null,
    val requestShortClips: Boolean = false,
    val requestPortraitVideos: Boolean = false,
    val handleAudioFocus: Boolean = true,
    val alwaysStopVideoInBackground: Boolean = false,
    val allowAdBitrateAdjustment: Boolean = true,
    val addVersionDataToUserAgent: Boolean = true,
    val enableCache: Boolean = false,
    val enabledSsaiProvider: SsaiProvider? = SsaiProvider.PRISM,
    val productPlacementDuration: Duration? = 5.seconds,
)

/**
 * Supplies the default subtitleFractionalSize; being private to this file, only the constructor
 * default above can call it.
 */
private fun getDefaultSubtitleFractionalSize(): Float {
    /**
     * The same constant is returned on every call, so each default instance gets an equal size.
     */
    return 0.0533f
}
