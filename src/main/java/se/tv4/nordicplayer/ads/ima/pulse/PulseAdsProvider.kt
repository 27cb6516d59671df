/*
 * Builds the ad request URI that the IMA-based base class uses for Pulse ads. Construction runs in
 * declaration order. First the ad-type media breakpoints are turned into a comma-separated list.
 * Then the init block calls buildAdsUri. That method starts from the configured host URL and fills
 * the query through the shared companion routine addPulseParameters. It then adds the fixed VMAP
 * response type and slot list, and adds breakpoints only when any exist. No separate pause-ad URI
 * is produced; pause ads are requested as a slot in the same request.
 */
package se.tv4.nordicplayer.ads.ima.pulse

import android.net.Uri
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.ads.AdTags
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.ima.AdEvent
import se.tv4.nordicplayer.ads.ima.ImaAdsProvider
import se.tv4.nordicplayer.ads.ima.PauseAdEvent
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.ads.PulseAdsConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.getMillisToSeconds
import se.tv4.nordicplayer.video.MediaBreakpointType
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.ads.PulseAdsMetadata
import kotlin.random.Random

/**
 * Implementation of [ImaAdsProvider] using Pulse ads.
 *
 * Builds the ads server uri to be passed to the google IMA sdk.
 */
public class PulseAdsProvider(
    adEvents: Flow<AdEvent>,
    pauseAdEvents: Flow<PauseAdEvent>,
    coroutineScope: CoroutineScope,
    parentRecoverableError: StateFlow<PlaybackException?>,
    localPlayer: LocalPlayer,
    adsConfig: PulseAdsConfig,
    adsMetadata: PulseAdsMetadata,
    playerInit: PlayerInit,
    playVideo: PlayVideo,
) : ImaAdsProvider(adEvents, pauseAdEvents, coroutineScope, parentRecoverableError, localPlayer) {

    override val name: AdsProviderName = AdsProviderName.PULSE
    /**
     * Declared without an initializer and assigned exactly once in the init block below.
     */
    override val adsUri: Uri
    override val pauseAdsUri: Nothing? = null // PULSE handles pause ads within the ads manifest

    /**
     * Must stay declared above the init block: Kotlin runs property initializers and init blocks
     * top to bottom, and buildAdsUri reads this field. Only AD breakpoints count. Each start time
     * goes through getMillisToSeconds, so two AD breakpoints give two comma-joined second values.
     * With none the result is an empty string.
     */
    private val breakpoints: String = playVideo.videoPlayback.mediaBreakpoints
        .filter { it.type == MediaBreakpointType.AD }
        .map { mediaBreakpoint -> mediaBreakpoint.startTimeMs.getMillisToSeconds() }
        .joinToString(",")

    init {
        // Runs after breakpoints is initialized, which buildAdsUri depends on.
        adsUri = buildAdsUri(adsConfig, adsMetadata, playerInit, playVideo)
    }

    private fun buildAdsUri(
        adsConfig: PulseAdsConfig,
        adsMetadata: PulseAdsMetadata,
        playerInit: PlayerInit,
        playVideo: PlayVideo,
    ): Uri {
        // buildUpon keeps any query already present in the host URL, so the parameters below are
        // appended after it.
        val adsUriBuilder = Uri.parse(adsConfig.pulseHostUrl).buildUpon()
        // Pulse parameters go in first, then response type, slots and breakpoints. Appended values
        // are URI-encoded by the builder.
        addPulseParameters(adsUriBuilder, adsConfig, adsMetadata, playerInit, playVideo)
        adsUriBuilder
            .appendQueryParameter(PARAM_RESPONSE_TYPE, RESPONSE_TYPE_VMAP)
            .appendQueryParameter(PARAM_AD_SLOTS, AD_SLOTS_PREROLLS_MIDROLLS_PAUSE_ADS)

        // An empty string means no AD breakpoints, so the bp parameter is left out rather than
        // sent empty.
        if (breakpoints.isNotEmpty()) {
            adsUriBuilder.appendQueryParameter(PARAM_BREAKPOINTS, breakpoints)
        }

        return adsUriBuilder.build()
    }

    public companion object {
        // Pulse parameters
        private const val PARAM_RESPONSE_TYPE: String = "rt"
        private const val PARAM_AD_SLOTS: String = "tt"
        private const val PARAM_USER_ID: String = "pid"
        private const val PARAM_TAGS: String = "t"
        private const val PARAM_CATEGORY_ID: String = "s"
        private const val PARAM_SUPPORTED_TRACKING: String = "st"
        private const val PARAM_DEVICE_ID: String = "dcid"
        private const val PARAM_ASSET_ID: String = "cd"
        private const val PARAM_AAID: String = "ifa"
        private const val PARAM_VIDEO_BANDWIDTH: String = "vbw"
        private const val PARAM_CONTENT_FORM: String = "cf"
        private const val PARAM_PLATFORM: String = "pf"
        private const val PARAM_CONSENT_APPLIES: String = "gdpr"
        private const val PARAM_CONSENT_STRING: String = "gdpr_consent"
        private const val PARAM_APP_NAME: String = "appname"
        private const val PARAM_APP_VERSION: String = "appver"
        private const val PARAM_APP_ID: String = "appid"
        private const val PARAM_APP_BUNDLE: String = "appbundle"
        private const val PARAM_APP_STORE_URL: String = "appstoreurl"
        private const val PARAM_RANDOM_LONG: String = "rnd"
        private const val PARAM_BREAKPOINTS: String = "bp"
        private const val PARAM_PLAYER_WIDTH: String = "vwt"
        private const val PARAM_PLAYER_HEIGHT: String = "vht"

        // IMA params custom
        private const val CUSTOM_PARAM_AAID: String = "cp.ifa"
        private const val CUSTOM_PARAM_PLAYER_WIDTH: String = "cp.playerWidth"
        private const val CUSTOM_PARAM_PLAYER_HEIGHT: String = "cp.playerHeight"
        private const val CUSTOM_PARAM_APP_ID: String = "cp.appid"
        private const val CUSTOM_PARAM_APP_BUNDLE: String = "cp.appbundle"
        private const val CUSTOM_PARAM_APP_STORE_URL: String = "cp.appstoreurl"
        private const val CUSTOM_PARAM_APP_CATEGORY: String = "cp.appCategory"
        private const val CUSTOM_PARAM_APP_NAME: String = "cp.appname"
        private const val CUSTOM_PARAM_APP_VERSION: String = "cp.appver"
        private const val CUSTOM_PARAM_CONSENT_PERSONAL_DATA: String = "cp.gdpr_pd"
        private const val CUSTOM_PARAM_CONSENT_VALUE_DISABLED: String = "0"
        private const val CUSTOM_PARAM_CONSENT_VALUE_ENABLED: String = "1"
        private const val CUSTOM_PARAM_CONSENT_APPLIES: String = "cp.gdpr"
        private const val CUSTOM_PARAM_CONSENT_STRING: String = "cp.gdpr_consent"

        // Request specific
        private const val RESPONSE_TYPE_VMAP: String = "vmap_1.0"
        private const val AD_SLOTS_PREROLLS_MIDROLLS_PAUSE_ADS: String = "p,m,pa"
        private const val VIDEO_LONG_FORM_LIMIT: Int = 60 * 7 // 7 minutes
        private const val DEFAULT_MAX_BITRATE_KBPS: Int = 2500
        private const val PARAM_TRACKING_CLICK_EVENT: String = "20:1"

        /**
         * Pulse ads needs lots of advanced options which have been collected in addPulseParameters
         * So both "client cases" can be used with pulse ads manager and velnodex ads manager.
         */
        @SuppressWarnings("LongParameterList")
        @VisibleForTesting
        public fun addPulseParameters(
            builder: Uri.Builder,
            adsConfig: PulseAdsConfig,
            adsMetadata: PulseAdsMetadata,
            playerInit: PlayerInit,
            playVideo: PlayVideo,
        ) {
            // playerAdsConfig is nullable and is read from the same playerConfig held above.
            val playerConfig = playerInit.playerConfig
            val clientConfig = playerInit.clientConfig
            val playerAdsConfig = playerInit.playerConfig.adsConfig

            // Falls back to 2500 kbps when there is no player ads config or it yields no bitrate.
            val pulseMaxBitrateKbps = playerAdsConfig?.maxBitRateKbps ?: DEFAULT_MAX_BITRATE_KBPS
            // These six parameters are appended on every call, whatever the flags below say.
            builder
                .appendQueryParameter(PARAM_TAGS, AdTags.buildTags(adsConfig, adsMetadata, clientConfig))
                .appendQueryParameter(PARAM_CATEGORY_ID, adsMetadata.videoMetadata.shares)
                .appendQueryParameter(PARAM_DEVICE_ID, adsConfig.deviceId)
                .appendQueryParameter(PARAM_SUPPORTED_TRACKING, PARAM_TRACKING_CLICK_EVENT)
                .appendQueryParameter(PARAM_VIDEO_BANDWIDTH, pulseMaxBitrateKbps.toString())
                .appendQueryParameter(PARAM_ASSET_ID, playVideo.videoPlayback.video.assetId)

            // pid is sent only when a persistent user id exists.
            clientConfig.userPersistentId?.let {
                builder.appendQueryParameter(PARAM_USER_ID, it)
            }
            // With an advertising id, cp.ifa is always sent. The plain ifa parameter is added only
            // when usePersistentIdForRequestAdvertisingId is false. With no advertising id,
            // neither is sent.
            clientConfig.userAdvertisingId?.let {
                builder.appendQueryParameter(CUSTOM_PARAM_AAID, it)
                if (!adsConfig.usePersistentIdForRequestAdvertisingId) {
                    builder.appendQueryParameter(PARAM_AAID, it)
                }
            }
            // Zero or negative screen sizes are treated as unknown and omitted; width and height
            // are checked independently.
            if (clientConfig.screenWidth > 0) {
                builder.appendQueryParameter(PARAM_PLAYER_WIDTH, clientConfig.screenWidth.toString())
            }
            if (clientConfig.screenHeight > 0) {
                builder.appendQueryParameter(PARAM_PLAYER_HEIGHT, clientConfig.screenHeight.toString())
            }

            // The extended set sends most values twice, once under the plain Pulse name and once
            // under its cp. custom name. The screen-size custom parameters repeat the
            // positive-size checks above. appCategory is the only optional app field here.
            if (adsConfig.useExtendedParameterSetForVelnodex) {
                builder.appendQueryParameter(PARAM_APP_ID, adsConfig.appId)
                builder.appendQueryParameter(CUSTOM_PARAM_APP_ID, adsConfig.appId)
                builder.appendQueryParameter(PARAM_APP_BUNDLE, adsConfig.appBundle)
                builder.appendQueryParameter(CUSTOM_PARAM_APP_BUNDLE, adsConfig.appBundle)
                builder.appendQueryParameter(PARAM_APP_STORE_URL, adsConfig.playStoreUrl)
                builder.appendQueryParameter(CUSTOM_PARAM_APP_STORE_URL, adsConfig.playStoreUrl)
                if (clientConfig.screenWidth > 0) {
                    builder.appendQueryParameter(CUSTOM_PARAM_PLAYER_WIDTH, clientConfig.screenWidth.toString())
                }
                if (clientConfig.screenHeight > 0) {
                    builder.appendQueryParameter(CUSTOM_PARAM_PLAYER_HEIGHT, clientConfig.screenHeight.toString())
                }
                adsConfig.appCategory?.let {
                    builder.appendQueryParameter(CUSTOM_PARAM_APP_CATEGORY, it)
                }
                builder.appendQueryParameter(PARAM_APP_NAME, playerConfig.appName)
                builder.appendQueryParameter(CUSTOM_PARAM_APP_NAME, playerConfig.appName)
                // Called with a plain let rather than ?.let, so both version parameters are
                // appended whenever the extended set is on.
                clientConfig.appVersion.let {
                    builder.appendQueryParameter(PARAM_APP_VERSION, it)
                    builder.appendQueryParameter(CUSTOM_PARAM_APP_VERSION, it)
                }

                // rnd is a fresh Random.nextInt on every call and may be negative. The request URI
                // therefore differs between otherwise identical builds.
                builder.appendQueryParameter(PARAM_RANDOM_LONG, Random.nextInt().toString())
            }

            // The provider is invoked once per call, and its result drives both consent branches
            // below. Null and empty are handled alike.
            val consentString = playerInit.consentStringProvider()
            // In custom mode cp.gdpr_pd is always "0". cp.gdpr is "1" only when a consent string
            // exists, and the string itself follows only then. For example, a null consent gives
            // cp.gdpr_pd=0 and cp.gdpr=0 with no cp.gdpr_consent.
            if (adsConfig.useCustomParametersForGdpr) {
                builder.appendQueryParameter(CUSTOM_PARAM_CONSENT_PERSONAL_DATA, CUSTOM_PARAM_CONSENT_VALUE_DISABLED)
                val consentApplies = if (consentString.isNullOrEmpty()) {
                    CUSTOM_PARAM_CONSENT_VALUE_DISABLED
                } else {
                    CUSTOM_PARAM_CONSENT_VALUE_ENABLED
                }
                builder.appendQueryParameter(CUSTOM_PARAM_CONSENT_APPLIES, consentApplies)
                if (!consentString.isNullOrEmpty()) {
                    builder.appendQueryParameter(CUSTOM_PARAM_CONSENT_STRING, consentString)
                }
            } else {
                // In standard mode nothing consent-related is sent without a consent string. With
                // one, gdpr=1 and gdpr_consent carry it.
                if (!consentString.isNullOrEmpty()) {
                    builder.appendQueryParameter(PARAM_CONSENT_APPLIES, CUSTOM_PARAM_CONSENT_VALUE_ENABLED)
                    builder.appendQueryParameter(PARAM_CONSENT_STRING, consentString)
                }
            }
        }
    }
}
