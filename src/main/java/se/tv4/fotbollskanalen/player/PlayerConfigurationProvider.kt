/*
 * Builds the settings objects the video player library needs: a player config covering the
 * playback service, ads, tracking and player settings, a client config, and playback options for
 * each play. The device type is read once, from the screen's smallest width when the provider is
 * created, and it chooses the phone or tablet values for the ad settings. The service endpoints
 * sit in mutable companion fields that are read each time a player config is built. The
 * advertising id is fetched in the background by setAdvertisingIdOnAppStart and cached, so
 * getClientConfig carries the real id only after that fetch has finished.
 */
package se.tv4.fotbollskanalen.player

import android.content.Context
import android.os.Build

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.config.PlayerSettings
import se.tv4.nordicplayer.config.ads.AdsConfig
import se.tv4.nordicplayer.config.ads.FreeWheelAdsConfig
import se.tv4.nordicplayer.config.tracking.NielsenTrackingConfig
import se.tv4.nordicplayer.config.tracking.NordicVideoTrackingConfig
import se.tv4.nordicplayer.config.tracking.NpawTrackingConfig
import se.tv4.nordicplayer.config.tracking.TrackingConfig
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlaybackOptions

import timber.log.Timber

class PlayerConfigurationProvider(context: Context) {

    /**
     * Fixed for the life of this instance, so a different device type needs a new provider.
     */
    private val deviceType = getDeviceType(context)

    val clientAuthentication = object : ClientAuthentication {

        override suspend fun updateAccessToken(): String? {
            // To update access token implement the service calls here
            return null
        }

        override val currentAccessToken = null
        override val refreshToken = ""
    }

    /**
     * Builds a new PlayerConfig on each call, so changes made to the companion URL fields before
     * the call are picked up; handleAudioFocus goes straight into PlayerSettings.
     */
    fun createPlayerConfig(handleAudioFocus: Boolean): PlayerConfig {
        return PlayerConfig(
            appName = APP_NAME,
            appVersion = "1.26.4",
            playbackApiConfig = PlaybackApiConfig(
                playbackServiceUrl,
                PLAYBACK_SERVICE_TV4,
                Build.MODEL,
                PLAYBACK_PROTOCOL,
                PLAYBACK_DRM
            ),
            adsConfig = getAdsConfig(),
            trackingConfig = getTrackingConfig(),
            playerSettings = PlayerSettings(
                handleAudioFocus = handleAudioFocus,
                dnsFallbackLookupUrl = dnsFallbackLookupUrl,
                dnsFallbackBootstrapIps = listOf(LOCAL_HOST),
                imageProxyUrl = imageProxyUrl,
            )
        )
    }

    private fun getTrackingConfig(): TrackingConfig {
        // NpawTrackingConfig mixes positional and named arguments; each named one sits in its own
        // position, so the positional values after it still map by order. The last TrackingConfig
        // argument is passed as null.
        return TrackingConfig(
            npawTrackingConfig = NpawTrackingConfig(
                YOUBORA_APP_IDENTIFIER,
                YOUBORA_APP_IDENTIFIER,
                YOUBORA_ACCOUNT_CODE,
                serviceName = YOUBORA_SERVICE_NAME,
                YOUBORA_TRANSACTION_CODE,
                host = npawHost,
                isHttps = false,
            ),
            nielsenTrackingConfig = NielsenTrackingConfig(
                appId = NIELSEN_APP_ID,
                appName = NIELSEN_APP_NAME
            ),
            nordicVideoTrackingConfig = NordicVideoTrackingConfig(
                "Android",
                false
            ),
            null
        )
    }

    private fun getAdsConfig(): AdsConfig {
        // Every argument is positional, so the order must follow the FreeWheelAdsConfig
        // constructor; the site section ids are passed as the vod one (false) first, then the live
        // one (true).
        val freeWheelConfig = FreeWheelAdsConfig(
            freeWheelBaseUrl,
            getFreeWheelPlayerProfile(deviceType),
            FREEWHEEL_NETWORK_ID,
            getFreeWheelCustomSiteSectionIdVod(deviceType, false),
            getFreeWheelCustomSiteSectionIdVod(deviceType, true),
            FREEWHEEL_PAUSE_AD_SLOT_NAME,
            FREEWHEEL_DEVICE_ID_PARAMETER_NAME,
            getAdDeviceId(deviceType),
            FREEWHEEL_CATEGORY_ID_PARAMETER_NAME,
            "",
            true,
            false
        )
        return AdsConfig(
            freeWheelConfig,
            null,
            null,
            MAX_AD_BREAK_BITRATE,
        )
    }

    /**
     * Passes fixed values for the device type, resolution and mode, together with whatever
     * getAdvertisementId returns at the time of the call.
     */
    fun getClientConfig(): ClientConfig {
        return ClientConfig(
            android.os.Build.VERSION.RELEASE,
            DeviceType.MOBILE,
            1920,
            1080,
            APP_LANGUAGE_CODE,
            USER_ADS_PERSISTENT_ID,
            getAdvertisementId(),
            false,
            PlayerMode.NORMAL,
        )
    }


    fun getPlaybackOptions(
        isAutoStarted: Boolean,
        isStartover: Boolean,
        userResumedVideo: Boolean,
        videoProgressMs: Long,
        isLiveNow: Boolean
    ): PlaybackOptions {
        // Start from the saved progress when there is one, or for live content that isn't a startover
        val startPositionMS = if ((videoProgressMs != 0L) || (isLiveNow && !isStartover)) videoProgressMs else 0L

        // Example: 90000 ms of progress starts at 90 s with isResumePlayback true; 0 starts at the
        // beginning with it false, and so does exactly 1 ms, since the test is strictly greater
        // than 1.
        val resume = if (startPositionMS > 1L) true else false
        // startPaused is the inverse of isAutoStarted, so a play that was not auto-started waits,
        // paused, at startPosition.
        return PlaybackOptions(
            audioLanguage = APP_LANGUAGE_CODE,
            startPaused = !isAutoStarted,
            startPosition = ContentTime(startPositionMS.toDuration(DurationUnit.MILLISECONDS)),
            isResumePlayback = resume,
            userInitiatedPlayback = userResumedVideo
        )
    }

    companion object {

        // The play API, the ad server, the trackers and the DNS fallback: settings pointed at this machine
        private const val LOCAL_HOST = "127.0.0.1"
        /**
         * These are var so the endpoints can be reassigned before createPlayerConfig runs; each
         * one is built on LOCAL_HOST.
         */
        var playbackServiceUrl = "http://$LOCAL_HOST:8080/"
        var freeWheelBaseUrl = "http://$LOCAL_HOST:8080/ad/g/1"
        var npawHost = "$LOCAL_HOST:8080"
        var dnsFallbackLookupUrl = "http://$LOCAL_HOST:8080/dns-query"
        var imageProxyUrl = "http://$LOCAL_HOST:8080"

        /**
         * Written from a background coroutine in setAdvertisingIdOnAppStart and read by
         * getAdvertisementId; it stays null until that fetch succeeds.
         */
        internal var _advertisementId: String? = null
        fun getAdvertisementId(): String {
            // If no id has been stored yet, logs an error and returns a fixed string instead, so
            // callers always get a non-null value.
            return _advertisementId ?: run {
                Timber.e("_advertisementId is not initialized")
                "userAdvertisingId"
            }
        }

        fun setAdvertisingIdOnAppStart(context: Context) {
            // Skips the fetch once an id is cached.
            if (_advertisementId != null) return

            // The lookup runs on GlobalScope, so this method returns at once and the id is set
            // later; the application context is passed so that the coroutine holds no activity.
            GlobalScope.launch {
                try {
                    _advertisementId =
                        AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id

                } catch (e: java.lang.Exception) {
                    // A failed lookup is only logged, which leaves _advertisementId null and
                    // getAdvertisementId on its fallback.
                    Timber.e(e)
                }
            }

        }


        private const val APP_LANGUAGE_CODE = "sv"
        private const val APP_NAME = "fbk-android"

        // PLAYBACK
        private const val PLAYBACK_SERVICE_TV4 = "tv4play"
        private const val PLAYBACK_DRM = "widevine"
        private const val PLAYBACK_PROTOCOL = "dash,hls"
        private const val PLAYBACK_DEVICE = "android"

        // YOUBORA
        private const val YOUBORA_ACCOUNT_CODE = "YOUR_YOUBORA_ACCOUNT_CODE"
        private const val YOUBORA_APP_IDENTIFIER = "Fotbollskanalen Android"
        private const val YOUBORA_SERVICE_NAME = "Fotbollskanalen"
        private const val YOUBORA_TRANSACTION_CODE = "AVOD"

        // NIELSEN
        private const val NIELSEN_APP_ID = "YOUR_NIELSEN_APP_ID"
        private const val NIELSEN_APP_NAME = "Fotbollskanalen"

        // FREEWHEEL
        private const val FREEWHEEL_NETWORK_ID = "524918"
        private const val USER_USE_GENERIC_ADS = false
        private const val MAX_AD_BREAK_BITRATE = 2500
        private const val FREEWHEEL_PAUSE_AD_SLOT_NAME = "TV4_Pausead"
        private const val FREEWHEEL_DEVICE_ID_PARAMETER_NAME = "dcid"
        private const val FREEWHEEL_CATEGORY_ID_PARAMETER_NAME = "s"
        private const val USER_ADS_PERSISTENT_ID = ""

        // WIRE
        private const val WIRE_SERVICE = "Fotbollskanalen"
        private const val WIRE_SERVICE_URL = "http://$LOCAL_HOST:8080/events"
        private const val WIRE_CLIENT_NAME = "Android"
        private const val WIRE_REPORT_INTERVAL_MS = 15L * 1000

        private fun getFreeWheelDeviceType(deviceType: DeviceType): String {
            // Any device type other than TABLET maps to "phone".
            return if (deviceType == DeviceType.TABLET) "tablet" else "phone"
        }

        private fun getFreeWheelPlayerProfile(deviceType: DeviceType): String {
            val freeWheelDeviceType = getFreeWheelDeviceType(deviceType)
            // Example: a tablet gets the network id followed by ":android_app_tablet".
            return "$FREEWHEEL_NETWORK_ID:android_app_$freeWheelDeviceType"
        }

        private fun getFreeWheelCustomSiteSectionIdVod(
            deviceType: DeviceType,
            isLive: Boolean
        ): String {
            val freeWheelDeviceType = getFreeWheelDeviceType(deviceType)
            val liveOrVod = if (isLive) "live" else "vod"
            // Example: a phone with isLive true gives
            // "ondomain_fotbollskanalense_mobile_phone_app_android_live"; the "mobile" part stays
            // the same for tablets.
            return "ondomain_fotbollskanalense_mobile_${freeWheelDeviceType}_app_android_$liveOrVod"
        }

        private fun getAdDeviceId(deviceType: DeviceType): String {
            return if (deviceType == DeviceType.TABLET) "YOUR_TABLET_AD_DEVICE_ID" else "YOUR_PHONE_AD_DEVICE_ID"
        }


        private fun getDeviceType(context: Context): DeviceType {
            // Minimum size for tablet is considered to be 600dp
            val smallestWidth = context.resources.configuration.smallestScreenWidthDp
            // Example: a smallest width of 411 dp gives MOBILE, and 600 dp or more gives TABLET.
            return if (smallestWidth >= 600) {
                DeviceType.TABLET
            } else {
                DeviceType.MOBILE
            }
        }
    }
}
