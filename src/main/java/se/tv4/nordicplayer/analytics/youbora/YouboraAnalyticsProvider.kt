/*
 * Reports playback of one video to the Youbora analytics library by turning player, client and
 * video settings into Youbora option values. During construction it first fills the shared
 * analytics options with user and device fields, then starts two collectors that forward raw ad
 * events and non-null external errors to the adapter, and finally builds the adapter from
 * VideoOptions assembled by the private helpers. The helpers only read constructor inputs, and
 * destroy releases the adapter.
 */
package se.tv4.nordicplayer.analytics.youbora

import android.content.Context
import android.os.Build

import com.npaw.analytics.video.VideoOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.config.tracking.YouboraTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.video.LiveStreamVariant
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.StreamType
import se.tv4.nordicplayer.video.UserTier
import se.tv4.nordicplayer.video.VideoType
import se.tv4.nordicplayer.video.tracking.YouboraTrackingMetadata

import timber.log.Timber

/**
 * Analytics provider bound to a single PlayVideo, so a new instance is needed for each video whose
 * playback is reported.
 */
internal class YouboraAnalyticsProvider(
    youboraApi: YouboraApi,
    private val player: LocalPlayer,
    private val trackingConfig: YouboraTrackingConfig,
    private val trackingMetadata: YouboraTrackingMetadata,
    private val playerInit: PlayerInit,
    private val playVideo: PlayVideo,
    errorFiltering: ErrorFiltering,
    context: Context,
    coroutineScope: CoroutineScope
) : AnalyticsProvider {
    companion object {
        private const val ADS_PROVIDER_MISSING = ""
        private const val ADS_PROVIDER_TEST = "Test"
        private const val ADS_PROVIDER_FREEWHEEL = "FreeWheel"
        private const val ADS_PROVIDER_PULSE = "Pulse"

        private const val META_VIDEO_ID = "content_id"

        private const val META_VIDEO_CATEGORY = "category"

        private const val META_START_POSITION = "startPosition"
        private const val META_SESSION_ID = "sessionId"
        private const val META_EXPERIMENTAL_FEATURES = "experimentalFeatures"
        private const val META_TUNNELING_ENABLED = "tunneling"
        private const val META_STOP_BETWEEN_ADS = "stopBetweenAds"
        private const val META_MAX_BITRATE = "maxBitrate"
        private const val META_KILKAYA_TRACKING_ENABLED = "isKilkayaTrackingEnabled"

        private const val PLAYBACK_TYPE_VOD = "vod"
        private const val PLAYBACK_TYPE_VOD_ARCHIVE = "archive"
        private const val PLAYBACK_TYPE_VOD_CATCHUP = "catchup"
        private const val PLAYBACK_TYPE_LIVE = "event"
        private const val PLAYBACK_TYPE_LIVE_CHANNEL = "channel"
        private const val PLAYBACK_TYPE_LIVE_CHANNEL_STARTOVER = "channel-startover"
        private const val PLAYBACK_TYPE_LIVE_STARTOVER = "event-startover"
        private const val PLAYBACK_TYPE_OFFLINE = "offline-media"
        private const val PLAYBACK_TYPE_VOD_L2V = "live2vod"

        private const val OS_NAME = "Android"

        private const val USER_TYPE_AVOD = "AVOD"
        private const val USER_TYPE_HVOD = "HVOD"
        private const val USER_TYPE_SVOD = "SVOD"

        private const val DEVICE_TYPE_MOBILE = "android_phone"
        private const val DEVICE_TYPE_TABLET = "android_tablet"
        private const val DEVICE_TYPE_TV = "android_tv"
        private const val DEVICE_TYPE_STB_TELIA = "android_stb_telia"
        private const val DEVICE_TYPE_STB_DNA = "android_stb_dna"
        private const val DEVICE_TYPE_CAST = "android_cast"

        private const val STREAM_TYPE_HLS = "HLS"
        private const val STREAM_TYPE_DASH = "DASH"

        private const val CONTENT_TYPE_SHORT = "short"
        private const val CONTENT_TYPE_LONG = "long"

        private const val PLAYER_MODE_DEFAULT = "default"
        private const val PLAYER_MODE_PREVIEW = "preview"

        private const val MIN_DURATION_FOR_LONG_CONTENT_S = 7 * 60
    }

    /**
     * Nullable because createAdapters may return null; every later use goes through a safe call,
     * so nothing is forwarded or destroyed in that case.
     */
    private val youboraAdapter: YouboraAdapter?

    init {
        // Runs before createAdapters, so the user and device fields are set before the adapter is
        // built.
        youboraApi.updateAnalyticsOptions { options ->
            options.setUsername(playerInit.clientConfig.userId ?: "-1")
            options.setUserType(
                when (playVideo.videoPlayback.userTier) {
                    // With no tier known, setUserType receives null.
                    null -> null
                    UserTier.AVOD -> USER_TYPE_AVOD
                    UserTier.HVOD -> USER_TYPE_HVOD
                    UserTier.SVOD -> USER_TYPE_SVOD
                }
            )

            options.setAppReleaseVersion(playerInit.clientConfig.appVersion)

            options.setDeviceType(
                when (playerInit.clientConfig.deviceType) {
                    DeviceType.MOBILE -> DEVICE_TYPE_MOBILE
                    DeviceType.TABLET -> DEVICE_TYPE_TABLET
                    DeviceType.TV -> DEVICE_TYPE_TV
                    DeviceType.STB_TELIA -> DEVICE_TYPE_STB_TELIA
                    DeviceType.STB_DNA -> DEVICE_TYPE_STB_DNA
                    DeviceType.CAST -> DEVICE_TYPE_CAST
                }
            )

            options.setDeviceBrand(Build.BRAND)
            options.setDeviceModel(Build.MODEL)

            options.setDeviceOsName(OS_NAME)
            options.setDeviceOsVersion(Build.VERSION.RELEASE)
        }

        // Both collectors run in the caller's scope and stop only when that scope is cancelled;
        // destroy does not cancel them.
        coroutineScope.launch {
            player.rawAdEvents.collect { youboraAdapter?.onAdEvent(it) }
        }
        coroutineScope.launch {
            // Null emissions are skipped, so only actual errors reach onFatalError.
            player.externalError.collect { error -> error?.let { youboraAdapter?.onFatalError(it) } }
        }

        // Building the options calls getPlaybackType, getAdsPoviderName and getContentMetadata, so
        // all of their inputs must already be set at construction.
        this.youboraAdapter = youboraApi.createAdapters(
            context,
            player,
            getYouboraOptions(),
            errorFiltering
        )
    }

    /**
     * The branch order decides the result: a live channel always maps to "channel", even when the
     * start-over variant is in use, because that check comes first. For example, live with a
     * non-channel video and LiveStreamVariant.START gives "event-startover", and non-live archived
     * content gives "archive". Everything else falls back to "vod".
     */
    private fun getPlaybackType(): String {
        val isLive = trackingMetadata.isLive
        val isStartOver =
            playVideo.playbackOptions.usedLiveStreamVariant == LiveStreamVariant.START
        val isArchivedVod = trackingMetadata.isArchivedVod
        val isChannel = playVideo.videoPlayback.video.type == VideoType.CHANNEL
        return when {
            isLive && isChannel -> PLAYBACK_TYPE_LIVE_CHANNEL
            isLive && isStartOver -> PLAYBACK_TYPE_LIVE_STARTOVER
            isLive -> PLAYBACK_TYPE_LIVE
            !isLive && isArchivedVod -> PLAYBACK_TYPE_VOD_ARCHIVE
            else -> PLAYBACK_TYPE_VOD
        }
    }

    /**
     * Picks one provider even when several ad configs exist, with FreeWheel first, then Pulse,
     * then Test. The name stays ADS_PROVIDER_MISSING when adsConfig is null or none of the three
     * is set.
     */
    private fun getAdsPoviderName(): String {
        var name = ADS_PROVIDER_MISSING
        playerInit.playerConfig.adsConfig?.let { adsConfig ->
            when {
                adsConfig.freeWheelAdsConfig != null -> {
                    name = ADS_PROVIDER_FREEWHEEL
                }
                adsConfig.pulseAdsConfig != null -> {
                    name = ADS_PROVIDER_PULSE
                }
                adsConfig.testAdServerConfig != null -> {
                    name = ADS_PROVIDER_TEST
                }
            }
        }
        return name
    }

    /**
     * Does nothing when no adapter was created.
     */
    override fun destroy() {
        youboraAdapter?.destroy()
    }

    private fun getYouboraOptions(): VideoOptions {
        return VideoOptions().apply {
            contentTitle = trackingMetadata.videoTitle
            contentResource = playVideo.manifestUrl
            contentCustomDimension1 = trackingConfig.appIdentifier
            // Only PlayerMode.PREVIEW is reported as "preview"; every other mode counts as
            // "default".
            contentCustomDimension2 =
                when (playerInit.clientConfig.playerMode) {
                    PlayerMode.PREVIEW -> PLAYER_MODE_PREVIEW
                    else -> PLAYER_MODE_DEFAULT
                }
            contentCustomDimension3 = trackingConfig.serviceName
            // Uses the same null fallback as the sessionId entry in getContentMetadata, so both
            // values always match.
            contentCustomDimension4 = playVideo.videoPlayback.sessionId ?: ""
            Timber.d("Youbora session ID: ${contentCustomDimension4}")
            contentCustomDimension5 = getAdsPoviderName()
            contentPlaybackType = getPlaybackType()
            contentId = trackingMetadata.videoId
            contentStreamingProtocol = when (playVideo.videoPlayback.streamType) {
                StreamType.HLS -> STREAM_TYPE_HLS
                StreamType.DASH -> STREAM_TYPE_DASH
            }
            contentTransactionCode = trackingConfig.transactionCode
            isLive = trackingMetadata.isLive
            // Compared with a strict greater-than against 7 * 60 = 420, so a duration of 420 is
            // "short" and 421 is "long".
            contentType =
                if (playVideo.videoPlayback.video.duration > MIN_DURATION_FOR_LONG_CONTENT_S) CONTENT_TYPE_LONG else CONTENT_TYPE_SHORT
            contentMetadata = getContentMetadata()
        }
    }

    private fun getContentMetadata(): Map<String, Any> {
        val tunnelingEnabled = playerInit.playerConfig.playerSettings.tunnelingEnabled
        val startPosition = playVideo.playbackOptions.startPositionMs
        val sessionId = playVideo.videoPlayback.sessionId ?: ""
        val experimentalFeaturesEnabled =
            playerInit.playerConfig.playerSettings.mediaCodecExperimentalFeaturesEnabled
        val forceStopBetweenAds =
            playerInit.playerConfig.playerSettings.forceStopBetweenAds
        // True only when the player has a Kilkaya tracking config and this video also carries
        // Kilkaya metadata; either one alone gives false.
        val isKilkayaTrackingEnabled =
            playerInit.playerConfig.trackingConfig?.kilkayaTrackingConfig != null &&
                    playVideo.videoPlayback.videoTrackingMetadata?.kilkayaTrackingMetadata != null

        // Values are mixed types (strings, booleans, numbers), which is why the map is typed
        // Map<String, Any>.
        return mapOf(
            META_VIDEO_ID to trackingMetadata.videoId,
            META_VIDEO_CATEGORY to trackingMetadata.videoCategory,
            META_START_POSITION to startPosition,
            META_SESSION_ID to sessionId,
            META_EXPERIMENTAL_FEATURES to experimentalFeaturesEnabled,
            META_TUNNELING_ENABLED to tunnelingEnabled,
            META_STOP_BETWEEN_ADS to forceStopBetweenAds,
            META_KILKAYA_TRACKING_ENABLED to isKilkayaTrackingEnabled,
            META_MAX_BITRATE to (playVideo.playbackOptions.maxBitRate ?: 0)
        )
    }
}
