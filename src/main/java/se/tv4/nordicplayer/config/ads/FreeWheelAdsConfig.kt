/*
 * Holds the settings for one ad-server setup: base URL, profile and network ids, separate VOD and
 * live site sections, parameter names with their values, and click and GDPR switches.
 */
package se.tv4.nordicplayer.config.ads

data class FreeWheelAdsConfig(
    val baseUrl: String,
    val playerProfile: String,
    val networkId: String,
    val customSiteSectionIdVod: String,
    val customSiteSectionIdLive: String,
    val customAdSlotName: String,
    val deviceIdParameterName: String,
    val deviceId: String,
    val categoryIdParameterName: String,
    val dataProviderPrefix: String,
    val supportAdClick: Boolean,
    val useCustomParametersForGdpr: Boolean = false,
)
