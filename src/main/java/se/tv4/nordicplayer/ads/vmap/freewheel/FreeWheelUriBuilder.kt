/*
 * Builds the query strings of an ad request in three separately rendered parts: global parameters,
 * key-values and pause-ad slot parameters. Each part comes from a fresh Uri.Builder through an
 * extension that appends its parameters in a fixed order, then is rendered to a string. The
 * key-value and slot parts drop their leading '?', so callers can join the parts with ';'. The
 * regular and pause-ad requests share key-values but differ in flags, response type and the extra
 * slot section. appendQueryParameter percent-encodes keys and values, so characters in the data do
 * not act as separators.
 */
package se.tv4.nordicplayer.ads.vmap.freewheel

import android.net.Uri

import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.ads.FreeWheelAdsConfig
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.ads.FreeWheelAdsMetadata
import kotlin.random.Random

/**
 * Utility for building FreeWheel URI parameters.
 */
internal object FreeWheelUriBuilder {

    /**
     * Builds the global parameters portion of the URI (everything before key-values).
     */
    fun buildGlobalParams(
        adsMetadata: FreeWheelAdsMetadata,
        adsConfig: FreeWheelAdsConfig,
        playVideo: PlayVideo,
        clientConfig: ClientConfig,
        isPauseAd: Boolean,
    ): String =
        Uri.Builder().addGlobalParams(
            adsMetadata,
            adsConfig,
            playVideo,
            clientConfig,
            isPauseAd,
        ).build().toString()

    /**
     * Builds the key-values portion of the URI, without its leading character.
     */
    fun buildKeyValues(
        adsMetadata: FreeWheelAdsMetadata,
        playerInit: PlayerInit,
        playVideo: PlayVideo,
        adsConfig: FreeWheelAdsConfig,
        userId: () -> String?,
    ): String =
        Uri.Builder().addKeyValues(
            adsMetadata,
            playerInit,
            playVideo,
            adsConfig,
            userId,
        ).build().toString().drop(1)

    /**
     * Builds the pause ad slot parameters portion of the URI, without its leading character.
     */
    fun buildParamsForPauseAdSlot(
        adsConfig: FreeWheelAdsConfig,
    ): String =
        Uri.Builder().addParamsForPauseAdSlot(
            adsConfig,
        ).build().toString().drop(1)
}

internal fun Uri.Builder.addGlobalParams(
    adsMetadata: FreeWheelAdsMetadata,
    adsConfig: FreeWheelAdsConfig,
    playVideo: PlayVideo,
    clientConfig: ClientConfig,
    isPauseAd: Boolean,
): Uri.Builder {
    appendQueryParameter(PARAM_PLAYER_PROFILE, adsConfig.playerProfile)
    appendQueryParameter(
        PARAM_NETWORK_ID,
        adsConfig.networkId
    )
    appendQueryParameter(PARAM_OS, OS)
    // Flags go out as one value, e.g. FLAGS_PAUSE_AD gives +sync+play, which is then
    // percent-encoded.
    appendQueryParameter(PARAM_FLAGS, (if (isPauseAd) FLAGS_PAUSE_AD else FLAGS).constructFlags())
    // The regular request asks for VMAP with VAST, the pause-ad request for VAST alone.
    appendQueryParameter(PARAM_RESPONSE_TYPE, if (isPauseAd) RESPONSE_TYPE_PAUSE_AD else RESPONSE_TYPE)
    // The video's live flag picks both the site section id and the mode below.
    appendQueryParameter(
        PARAM_CUSTOM_SITE_SECTION_ID,
        if (playVideo.videoPlayback.video.isLive) adsConfig.customSiteSectionIdLive else adsConfig.customSiteSectionIdVod
    )
    appendQueryParameter(PARAM_MODE, if (playVideo.videoPlayback.video.isLive) MODE_LIVE else MODE_VOD)
    // Two independent random ints are drawn per build, so the regular and pause-ad URIs of one
    // provider carry different values.
    appendQueryParameter(PARAM_PAGE_VIEW_RANDOM, Random.nextInt().toString())
    appendQueryParameter(PARAM_PLAYER_RANDOM, Random.nextInt().toString())
    // When contentId is null, the parameter is left out entirely.
    adsMetadata.videoMetadata.contentId?.let { appendQueryParameter(PARAM_CONTENT_VIDEO_ID, it) }
    // supportAdClick chooses between two fixed metric levels.
    appendQueryParameter(
        PARAM_METRICS,
        if (adsConfig.supportAdClick) {
            PARAM_METRIC_LEVEL_ALL_EVENTS
        } else {
            PARAM_METRIC_LEVEL_NO_CLICKS
        }
    )
    appendQueryParameter(PARAM_PLAYER_HEIGHT, clientConfig.screenHeight.toString())
    appendQueryParameter(PARAM_PLAYER_WIDTH, clientConfig.screenWidth.toString())
    return this
}

private fun List<String>.constructFlags(): String = joinToString(separator = "") { "+$it" }

internal fun Uri.Builder.addKeyValues(
    adsMetadata: FreeWheelAdsMetadata,
    playerInit: PlayerInit,
    playVideo: PlayVideo,
    adsConfig: FreeWheelAdsConfig,
    userId: () -> String?,
): Uri.Builder {
    // tags is comma-split without trimming, and only the first entry starting with sub_ counts;
    // e.g. "kids,sub_premium" sends <prefix>:sub=sub_premium.
    val subTag = adsMetadata.videoMetadata.tags.split(",").findSubTag()
    subTag?.let {
        appendQueryParameter(
            PARAM_FEDERATED_SEGMENTS,
            "${adsConfig.dataProviderPrefix}:sub=$it"
        )
    }

    playerInit.clientConfig.userAdvertisingId?.let {
        appendQueryParameter(PARAM_ADVERTISING_ID, it)
    }

    // The lambda is invoked once per build; a null id omits the parameter.
    userId.invoke()?.let {
        appendQueryParameter(PARAM_USER_ID, it)
    }

    // The provider is called on every build, so each URI carries the consent string current at
    // that moment.
    applyConsent(playerInit.consentStringProvider())

    appendQueryParameter(PARAM_CONTINUOUS_PLAY, ENABLED)

    // A null sessionId leaves the parameter out.
    playVideo.videoPlayback.sessionId?.let {
        appendQueryParameter(CUSTOM_PARAM_WIRE_SESSION_ID, it)
    }

    return this
}

private fun List<String>.findSubTag(): String? {
    return find { it.startsWith("sub_") }
}

/**
 * GDPR is always flagged as enabled; the consent string is added only when it is non-null and
 * non-empty.
 */
private fun Uri.Builder.applyConsent(consentString: String?): Uri.Builder {
    appendQueryParameter(PARAM_ENABLE_GDPR, ENABLED)
    if (!consentString.isNullOrEmpty()) {
        appendQueryParameter(PARAM_GDPR_CONSENT, consentString)
    }
    return this

}

/**
 * Adds the slot type, the configured slot name, and a cap of one ad.
 */
internal fun Uri.Builder.addParamsForPauseAdSlot(
    adsConfig: FreeWheelAdsConfig
): Uri.Builder {
    appendQueryParameter(PARAM_TYPE_OF_SLOT, PARAM_TEMPORAL_SLOT)
    appendQueryParameter(FLAG_SUPPORTS_ADSLOT_NAME, adsConfig.customAdSlotName)
    appendQueryParameter(PARAM_MAXIMUM_PAUSE_ADS, "1")
    return this
}

private const val OS = "android"

/**
 * Flags for the regular request, sent in this order.
 */
private val FLAGS = listOf(
    FLAG_SUPPORTS_SLOT_TEMPLATE,
    FLAG_SUPPORTS_SLOT_CALLBACK,
    FLAG_REQUIRES_QUARTILE_CALLBACK_URLS,
    FLAG_SUPPORT_NULL_CREATIVE,
    FLAG_DISABLE_TRACKING_REDIRECT,
    FLAG_EXPECT_MULTIPLE_CREATIVE_RENDITIONS,
    FLAG_SUPPORT_CREATIVE_PARAMETERS_IN_VAST,
    FLAG_RECORD_VIDEO_VIEW,
)

private val FLAGS_PAUSE_AD = listOf(
    "sync",
    "play"
)

private const val RESPONSE_TYPE = "vmap1+vast4"
private const val RESPONSE_TYPE_PAUSE_AD = "vast4"

private const val PARAM_NETWORK_ID = "nw"
private const val PARAM_PLAYER_PROFILE = "prof"
private const val PARAM_PLAYER_WIDTH = "_fw_player_width"
private const val PARAM_PLAYER_HEIGHT = "_fw_player_height"
private const val PARAM_FLAGS = "flag"
private const val PARAM_OS = "_fw_platform_OS"
private const val PARAM_RESPONSE_TYPE = "resp"
private const val PARAM_CUSTOM_SITE_SECTION_ID = "csid"
private const val PARAM_MODE = "mode"
private const val PARAM_PAGE_VIEW_RANDOM = "vprn"
private const val PARAM_PLAYER_RANDOM = "pvrn"
private const val PARAM_CONTENT_VIDEO_ID = "caid"
private const val PARAM_FEDERATED_SEGMENTS = "_fw_am_fed_segs"
private const val PARAM_ADVERTISING_ID = "_fw_did_google_advertising_id"
private const val PARAM_USER_ID = "_fw_vcid2"
private const val PARAM_GDPR_CONSENT = "_fw_gdpr_consent"
private const val PARAM_METRICS = "metr"
private const val PARAM_ENABLE_GDPR = "_fw_gdpr"
private const val PARAM_CONTINUOUS_PLAY = "_fw_continuous_play"

private const val PARAM_TYPE_OF_SLOT = "ptgt"
private const val PARAM_TEMPORAL_SLOT = "a"
private const val FLAG_SUPPORTS_ADSLOT_NAME = "slau"
private const val PARAM_MAXIMUM_PAUSE_ADS = "maxa"

private const val MODE_LIVE = "live"
private const val MODE_VOD = "on-demand"

private const val PARAM_METRIC_LEVEL_ALL_EVENTS = "7"
private const val PARAM_METRIC_LEVEL_NO_CLICKS = "1087"

private const val CUSTOM_PARAM_WIRE_SESSION_ID = "wire_session_id"

private const val FLAG_SUPPORTS_SLOT_TEMPLATE = "sltp"
private const val FLAG_SUPPORTS_SLOT_CALLBACK = "slcb"
private const val FLAG_REQUIRES_QUARTILE_CALLBACK_URLS = "qtcb"
private const val FLAG_SUPPORT_NULL_CREATIVE = "nucr"
private const val FLAG_DISABLE_TRACKING_REDIRECT = "dtrd"
private const val FLAG_EXPECT_MULTIPLE_CREATIVE_RENDITIONS = "emcr"
private const val FLAG_SUPPORT_CREATIVE_PARAMETERS_IN_VAST = "scpv"
private const val FLAG_RECORD_VIDEO_VIEW = "exvt"

private const val ENABLED = "1"
private const val DISABLED = "0"
