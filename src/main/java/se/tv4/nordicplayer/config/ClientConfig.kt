/*
 * Bundles app, device, screen and user details; only version, device type, screen size and
 * language lack defaults, so callers must supply them.
 */
package se.tv4.nordicplayer.config

data class ClientConfig(
    val appVersion: String,
    val deviceType: DeviceType,
    val screenWidth: Int,
    val screenHeight: Int,
    val playerLanguageCode: String,
    val userPersistentId: String? = null,
    val userAdvertisingId: String? = null,
    val useGenericAds: Boolean = false,
    val playerMode: PlayerMode = PlayerMode.NORMAL,
    val deviceTypeAdTags: List<String> = emptyList()
)
