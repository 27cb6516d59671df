/*
 * Builds the two FreeWheel ad request URIs an IMA-based provider needs: one for stitched ad
 * playback and one for pause ads. The event flows, scope, recoverable-error state and local player
 * go straight to the superclass. Property initializers run top to bottom at construction and build
 * the global parameters, the key-values and the pause-slot parameters with `Uri.Builder`. They are
 * then joined as baseUrl + global params + ";" + key-values, with ";" + slot params added for the
 * pause URI. Random values are drawn separately for each URI, so the two URIs carry different
 * random numbers.
 */
package se.tv4.nordicplayer.ads.ima.freewheel

import android.net.Uri

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.ima.AdEvent
import se.tv4.nordicplayer.ads.ima.ImaAdsProvider
import se.tv4.nordicplayer.ads.ima.PauseAdEvent
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.ads.FreeWheelAdsConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.ads.FreeWheelAdsMetadata

/**
 * A specific extension of the [ImaAdsProvider] to support FreeWheel stitched ads. This extension uses
 * the FreeWheel API to construct the adsUri.
 */
class FreeWheelAdsProvider(
    adEvents: Flow<AdEvent>,
    pauseAdEvents: Flow<PauseAdEvent>,
    coroutineScope: CoroutineScope,
    parentRecoverableError: StateFlow<PlaybackException?>,
    localPlayer: LocalPlayer,
    adsConfig: FreeWheelAdsConfig,
    adsMetadata: FreeWheelAdsMetadata,
    playerInit: PlayerInit,
    playVideo: PlayVideo
) : ImaAdsProvider(
    adEvents,
    pauseAdEvents,
    coroutineScope,
    parentRecoverableError,
    localPlayer
) {

    /**
     * Assigned in the init block rather than inline, which works only because that block comes
     * after adsUriString; Kotlin runs initializers and init blocks in declaration order.
     */
    override val adsUri: Uri

    /**
     * Keeps the builder's leading "?", which acts as the query separator after baseUrl, e.g.
     * baseUrl + "?prof=p&nw=n&…".
     */
    private val globalParams = buildGlobalParams(adsMetadata, adsConfig, playVideo, playerInit.clientConfig, false)

    /**
     * Built once and shared by both URIs, so the consent provider is read and the session id
     * captured only at construction time.
     */
    private val keyValues = buildKeyValues(adsMetadata, playerInit, playVideo)

    /**
     * Global params and key-values are separated by ";", not "&", e.g.
     * "…?prof=p&nw=n;_fw_gdpr=0&_fw_continuous_play=1".
     */
    private val adsUriString = adsConfig.baseUrl + globalParams + ";" + keyValues

    init {
        adsUri = Uri.parse(adsUriString)
    }

    /**
     * Same builder with isPauseAd = true, which switches the flag list and response type; new
     * random values are drawn here too.
     */
    private val pauseAdGlobalParams = buildGlobalParams(adsMetadata, adsConfig, playVideo, playerInit.clientConfig, true)

    private val pauseAdParamsForAdSlot = buildParamsForPauseAdSlot(adsConfig)

    /**
     * Pause URI appends a third ";"-separated section carrying the slot parameters.
     */
    private val pauseAdUriString = adsConfig.baseUrl + pauseAdGlobalParams + ";" + keyValues + ";" + pauseAdParamsForAdSlot

    override val pauseAdsUri: Uri = Uri.parse(pauseAdUriString)

    override val name = AdsProviderName.FREE_WHEEL

    private fun buildGlobalParams(
        adsMetadata: FreeWheelAdsMetadata,
        adsConfig: FreeWheelAdsConfig,
        playVideo: PlayVideo,
        clientConfig: ClientConfig,
        isPauseAd: Boolean
    ): String {
        // A builder holding only query parameters turns into a string of the form "?k=v&k2=v2",
        // and appendQueryParameter percent-encodes the values.
        return addGlobalParams(Uri.Builder(), adsMetadata, adsConfig, playVideo, clientConfig, isPauseAd).build()
            .toString()
    }

    private fun buildKeyValues(adsMetadata: FreeWheelAdsMetadata, playerInit: PlayerInit, playVideo: PlayVideo): String {
        // Skip the leading "?"
        return addKeyValues(Uri.Builder(), adsMetadata, playerInit, playVideo).build().toString().drop(1)
    }

    private fun buildParamsForPauseAdSlot(adsConfig: FreeWheelAdsConfig): String {
        // Skip the leading "?"
        return addParamsForPauseAdSlot(Uri.Builder(), adsConfig).build().toString().drop(1)
    }

    private fun addGlobalParams(
        builder: Uri.Builder,
        adsMetadata: FreeWheelAdsMetadata,
        adsConfig: FreeWheelAdsConfig,
        playVideo: PlayVideo,
        clientConfig: ClientConfig,
        isPauseAd: Boolean
    ): Uri.Builder {

        builder.appendQueryParameter(PARAM_PLAYER_PROFILE, adsConfig.playerProfile)
        builder.appendQueryParameter(PARAM_NETWORK_ID, adsConfig.networkId)
        builder.appendQueryParameter(PARAM_OS, OS)
        // constructFlags prefixes each flag with "+", e.g. ["sync","play"] gives "+sync+play"; the
        // builder then percent-encodes the "+" signs.
        builder.appendQueryParameter(PARAM_FLAGS, constructFlags(if (isPauseAd) FLAGS_PAUSE_AD else FLAGS))

        // Main playback asks for "vmap1+vast4", while pause ads ask for "vast4" only.
        builder.appendQueryParameter(PARAM_RESPONSE_TYPE, if (isPauseAd) RESPONSE_TYPE_PAUSE_AD else RESPONSE_TYPE)

        // The same isLive check picks both the site section id here and the mode below, so they
        // always agree.
        builder.appendQueryParameter(
            PARAM_CUSTOM_SITE_SECTION_ID,
            if (playVideo.videoPlayback.video.isLive) adsConfig.customSiteSectionIdLive else adsConfig.customSiteSectionIdVod
        )

        builder.appendQueryParameter(PARAM_MODE, if (playVideo.videoPlayback.video.isLive) MODE_LIVE else MODE_VOD)

        // Two independent Random.nextInt() draws, each of which may be negative.
        builder.appendQueryParameter(PARAM_PAGE_VIEW_RANDOM, Random.nextInt().toString())
        builder.appendQueryParameter(PARAM_PLAYER_RANDOM, Random.nextInt().toString())

        // A null contentId leaves the parameter out entirely.
        adsMetadata.videoMetadata.contentId?.let {
            builder.appendQueryParameter(PARAM_CONTENT_VIDEO_ID, it)
        }

        // The metric level depends only on supportAdClick: "7" when true, "1087" when false.
        builder.appendQueryParameter(
            PARAM_METRICS,
            if (adsConfig.supportAdClick) PARAM_METRIC_LEVEL_ALL_EVENTS else PARAM_METRIC_LEVEL_NO_CLICKS
        )

        // The sizes come from the client config's screen dimensions, not from a measured player
        // view.
        builder.appendQueryParameter(PARAM_PLAYER_HEIGHT, clientConfig.screenHeight.toString())
        builder.appendQueryParameter(PARAM_PLAYER_WIDTH, clientConfig.screenWidth.toString())

        return builder
    }

    private fun addKeyValues(
        builder: Uri.Builder,
        adsMetadata: FreeWheelAdsMetadata,
        playerInit: PlayerInit,
        playVideo: PlayVideo
    ): Uri.Builder {

        // Check if there's subscription tag, max one such tag.
        findSubTag(adsMetadata.videoMetadata.tags.split(","))?.let {
            builder.appendQueryParameter(PARAM_SUBCRIPTION_TAG, it)
        }

        playerInit.clientConfig.userAdvertisingId?.let {
            builder.appendQueryParameter(PARAM_ADVERTISING_ID, it)
        }

        playerInit.clientConfig.userId?.let {
            builder.appendQueryParameter(PARAM_USER_ID, it)
        }

        // The consent provider is invoked exactly once here; its result decides which GDPR
        // parameters applyConsent writes.
        applyConsent(builder, playerInit.consentStringProvider.invoke())

        // Continuous play is always sent as "1".
        builder.appendQueryParameter(PARAM_CONTINUOUS_PLAY, ENABLED)

        // A null session id leaves wire_session_id out.
        playVideo.videoPlayback.sessionId?.let {
            builder.appendQueryParameter(CUSTOM_PARAM_WIRE_SESSION_ID, it)
        }

        return builder
    }

    private fun addParamsForPauseAdSlot(
        builder: Uri.Builder,
        adsConfig: FreeWheelAdsConfig
    ): Uri.Builder {

        // The three slot parameters are always written in this order, and maxa is fixed to "1".
        builder.appendQueryParameter(PARAM_TYPE_OF_SLOT, PARAM_TEMPORAL_SLOT)

        // The custom ad slot name is sent as the value of the "slau" query key.
        builder.appendQueryParameter(FLAG_SUPPORTS_ADSLOT_NAME, adsConfig.customAdSlotName)

        builder.appendQueryParameter(PARAM_MAXIMUM_PAUSE_ADS, ENABLED)

        return builder
    }

    private fun applyConsent(
        builder: Uri.Builder,
        consentString: String?
    ): Uri.Builder {
        // GDPR
        if (consentString.isNullOrEmpty()) {
            // A null or empty consent string sends only _fw_gdpr=0, with no consent parameter;
            // otherwise _fw_gdpr=1 is followed by the consent string itself.
            builder.appendQueryParameter(PARAM_ENABLE_GDPR, DISABLED)
        } else {
            builder.appendQueryParameter(PARAM_ENABLE_GDPR, ENABLED)
            builder.appendQueryParameter(PARAM_GDPR_CONSENT, consentString)
        }

        return builder
    }

    private fun constructFlags(flags: List<String>): String {
        // An empty list yields "", and ["sltp","slcb"] yields "+sltp+slcb".
        return flags.joinToString(separator = "") { "+$it" }
    }

    /**
     * A linear scan where the first tag starting with "sub_" wins. For "drama,sub_gold,sub_x" it
     * returns "sub_gold". An empty tags string splits to [""] and yields null. Tags are not
     * trimmed, so " sub_gold" after a comma and space does not match.
     */
    private fun findSubTag(tags: List<String>): String? {
        for (tag in tags) {
            if (tag.startsWith("sub_")) {
                return tag
            }
        }
        return null
    }

    /**
     * Query keys and fixed values shared by every builder call in this class.
     */
    companion object {
        private const val ENABLED = "1"
        private const val DISABLED = "0"

        private const val OS = "android"

        // Parameters being used for ad call
        private const val PARAM_PLAYER_PROFILE = "prof"
        private const val PARAM_NETWORK_ID = "nw"
        private const val PARAM_OS = "_fw_platform_OS"
        private const val PARAM_FLAGS = "flag"
        private const val PARAM_RESPONSE_TYPE = "resp"
        private const val PARAM_ADVERTISING_ID = "_fw_did_google_advertising_id"
        private const val PARAM_MODE = "mode"
        private const val PARAM_CUSTOM_SITE_SECTION_ID = "csid"
        private const val PARAM_PLAYER_RANDOM = "pvrn"
        private const val PARAM_PAGE_VIEW_RANDOM = "vprn"
        private const val PARAM_CONTENT_VIDEO_ID = "caid"
        private const val PARAM_METRICS = "metr"
        private const val PARAM_PLAYER_HEIGHT = "_fw_player_height"
        private const val PARAM_PLAYER_WIDTH = "_fw_player_width"
        private const val PARAM_USER_ID = "_fw_vcid2"
        private const val PARAM_ENABLE_GDPR = "_fw_gdpr"
        private const val PARAM_GDPR_CONSENT = "_fw_gdpr_consent"
        private const val PARAM_CONTINUOUS_PLAY = "_fw_continuous_play"

        // Static Values
        private const val PARAM_METRIC_LEVEL_ALL_EVENTS = "7"
        private const val PARAM_METRIC_LEVEL_NO_CLICKS = "1087"
        private const val RESPONSE_TYPE = "vmap1+vast4"
        private const val RESPONSE_TYPE_PAUSE_AD = "vast4"
        private const val MODE_LIVE = "live"
        private const val MODE_VOD = "on-demand"
        private const val PARAM_SUBCRIPTION_TAG = "sub"

        private const val PARAM_TYPE_OF_SLOT = "ptgt"
        private const val PARAM_TEMPORAL_SLOT = "a"
        private const val PARAM_MAXIMUM_PAUSE_ADS = "maxa"

        // Custom session ID forwarded to FreeWheel
        private const val CUSTOM_PARAM_WIRE_SESSION_ID = "wire_session_id"

        // Flags for ad call uri.
        private const val FLAG_SUPPORTS_SLOT_TEMPLATE = "sltp"
        private const val FLAG_SUPPORTS_SLOT_CALLBACK = "slcb"
        private const val FLAG_REQUIRES_QUARTILE_CALLBACK_URLS = "qtcb"
        private const val FLAG_EXPECT_MULTIPLE_CREATIVE_RENDITIONS = "emcr"
        private const val FLAG_SUPPORT_NULL_CREATIVE = "nucr"
        private const val FLAG_SUPPORTS_ADSLOT_NAME = "slau"
        private const val FLAG_DISABLE_TRACKING_REDIRECT = "dtrd"

        /**
         * The pause ad request sends only these two flags, "+sync+play".
         */
        private val FLAGS_PAUSE_AD = listOf(
            "sync",
            "play"
        )

        /**
         * The list order is kept in the joined flag value, giving
         * "+sltp+slcb+qtcb+nucr+dtrd+emcr+scpv".
         */
        private val FLAGS = listOf(
            FLAG_SUPPORTS_SLOT_TEMPLATE,
            FLAG_SUPPORTS_SLOT_CALLBACK,
            FLAG_REQUIRES_QUARTILE_CALLBACK_URLS,
            FLAG_SUPPORT_NULL_CREATIVE,
            FLAG_DISABLE_TRACKING_REDIRECT,
            FLAG_EXPECT_MULTIPLE_CREATIVE_RENDITIONS,
            "scpv"
        )
    }
}
