/*
 * Bundles optional settings for three ad backends with a required, nullable bitrate cap in kbps.
 */
package se.tv4.nordicplayer.config.ads

data class AdsConfig(
    val freeWheelAdsConfig: FreeWheelAdsConfig? = null,
    val pulseAdsConfig: PulseAdsConfig? = null,
    val testAdServerConfig: TestAdServerConfig? = null,
    val maxBitRateKbps: Int?,
)
