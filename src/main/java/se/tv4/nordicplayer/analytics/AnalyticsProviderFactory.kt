/*
 * Builds the analytics providers for each video played by a LocalPlayer, using the tracking config
 * in PlayerInit and the tracking metadata carried by each PlayVideo. A provider is created only
 * when the config or metadata it needs is present, and missing ones are dropped, so every returned
 * list may be empty. NPAW is handled apart from the others. One NpawApi instance serves offline
 * setup, the network DataSource.Factory, every NpawAnalyticsProvider built here, and destroy. Its
 * provider may be deferred to createExtraAnalyticsProvidersAfterPlay when playback was preloaded
 * or prebuffered and starts paused.
 */
package se.tv4.nordicplayer.analytics

import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.media3.datasource.DataSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.StateFlow

import okhttp3.OkHttpClient

import se.tv4.nordicplayer.analytics.finnpanel.FinnPanelApiImpl
import se.tv4.nordicplayer.analytics.finnpanel.FinnPanelProvider
import se.tv4.nordicplayer.analytics.kantar.KantarApiImpl
import se.tv4.nordicplayer.analytics.kantar.KantarProvider
import se.tv4.nordicplayer.analytics.kilkaya.KilkayaAnalyticsProvider
import se.tv4.nordicplayer.analytics.kilkaya.KilkayaApiImpl
import se.tv4.nordicplayer.analytics.kilkaya.KilkayaPlatform
import se.tv4.nordicplayer.analytics.nielsen.NielsenApiImpl
import se.tv4.nordicplayer.analytics.nielsen.NielsenAnalyticsProvider
import se.tv4.nordicplayer.analytics.nordicvideotracking.NordicVideoTrackingAnalyticsProvider
import se.tv4.nordicplayer.analytics.nordicvideotracking.NordicVideoTrackingApiImpl
import se.tv4.nordicplayer.analytics.npaw.NpawAnalyticsProvider
import se.tv4.nordicplayer.analytics.npaw.NpawApi
import se.tv4.nordicplayer.analytics.npaw.NpawApiImpl
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.PreloadState
import se.tv4.nordicplayer.player.StreamTypeHandler
import se.tv4.nordicplayer.util.isConnectedToInternet
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.VideoLoadErrorDetails

/**
 * Factory that is responsible for creating and providing analytics providers
 */
internal class AnalyticsProviderFactory(
    private val player: LocalPlayer,
    private val playerInit: PlayerInit,
    private val context: Context,
    private val application: Application,
    private val npawApi: NpawApi = NpawApiImpl(),
    private val streamTypeHandler: StreamTypeHandler,
    private val nordicVideoTrackingDeviceId: StateFlow<String?>,
) {
    /**
     * Does nothing unless an NPAW tracking config exists. The offline flag is read from current
     * connectivity at the moment of the call, not cached.
     */
    fun initializeOfflineTracking() {
        playerInit.playerConfig.trackingConfig?.let { trackingConfig ->
            trackingConfig.npawTrackingConfig?.let {
                npawApi.initialize(
                    application = application,
                    npawTrackingConfig = it,
                    isOffline = !context.isConnectedToInternet(),
                    playerConfig = playerInit.playerConfig,
                    clientConfig = playerInit.clientConfig,
                )
            }
        }
    }

    /**
     * Returns null when no NPAW tracking config exists, so the caller must fall back to its own
     * factory in that case.
     */
    fun createDataSourceFactory(okHttpClient: OkHttpClient): DataSource.Factory? {
        return playerInit.playerConfig.trackingConfig?.let { trackingConfig ->
            trackingConfig.npawTrackingConfig?.let {
                // The offline flag is evaluated fresh on each call, so two calls can get different
                // values if connectivity changed in between.
                npawApi.getDataSourceFactory(
                    application = application,
                    npawTrackingConfig = it,
                    isOffline = !context.isConnectedToInternet(),
                    okHttpClient = okHttpClient,
                    playerConfig = playerInit.playerConfig,
                    clientConfig = playerInit.clientConfig,
                )
            }
        }
    }

    /**
     * True only when playback starts paused and the video was preloaded or prebuffered. Preloaded
     * means the player's preloadState is a StateFlow whose value is non-null and not NoPreload. If
     * preloadState is not a StateFlow, the safe cast gives null and that half is false. For
     * example, a prebuffered video with startPaused true returns true, but with startPaused false
     * returns false.
     */
    private fun PlayVideo.isDelayNpawAfterStart() =
        ((player.preloadState as? StateFlow<*>)?.value.let { it != null && it !is PreloadState.NoPreload } || playbackOptions.isPrebuffered) &&
                playbackOptions.startPaused

    /**
     * Returns the providers for a video about to play, ordered NPAW, Nielsen, Nordic video
     * tracking, Kilkaya, FinnPanel, Kantar. The provide calls run in that order too.
     */
    fun createAnalyticsProviders(
        playVideo: PlayVideo,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
        errorFiltering: ErrorFiltering,
    ): List<AnalyticsProvider> {
        // NPAW is skipped here when its start is delayed. createExtraAnalyticsProvidersAfterPlay
        // creates it instead, so between the two calls NPAW is built exactly once for a video.
        val npawAnalyticsProvider = if (playVideo.isDelayNpawAfterStart()) {
            null
        } else {
            provideNpawAnalytics(
                playVideo = playVideo,
                videoLifecycle = videoLifecycle,
                videoCoroutineScope = videoCoroutineScope,
                errorFiltering = errorFiltering
            )
        }
        // Preview mode gets at most the NPAW provider, and none of the other trackers are
        // constructed.
        if (playerInit.clientConfig.playerMode == PlayerMode.PREVIEW) {
            return listOfNotNull(npawAnalyticsProvider)
        }
        // listOfNotNull drops every provider whose config or metadata was missing.
        return listOfNotNull(
            npawAnalyticsProvider,
            provideNielsenAnalytics(playVideo, videoLifecycle, videoCoroutineScope),
            provideNordicVideoTrackingAnalytics(playVideo, videoLifecycle, videoCoroutineScope),
            provideKilkayaAnalytics(playVideo, videoLifecycle, videoCoroutineScope),
            provideFinnPanelAnalytics(playVideo, videoLifecycle, videoCoroutineScope),
            provideKantarAnalytics(playVideo, videoLifecycle, videoCoroutineScope),
        )
    }

    /**
     * Counterpart of createAnalyticsProviders for the deferred NPAW case. The predicate is
     * evaluated again here, so it must give the same answer as at the first call. Otherwise NPAW
     * would be created twice or not at all.
     */
    fun createExtraAnalyticsProvidersAfterPlay(
        playVideo: PlayVideo,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
        errorFiltering: ErrorFiltering,
    ): List<AnalyticsProvider> {
        return if (playVideo.isDelayNpawAfterStart()) {
            // Can still be empty if no NPAW tracking config exists.
            listOfNotNull(
                provideNpawAnalytics(
                    playVideo = playVideo,
                    videoLifecycle = videoLifecycle,
                    videoCoroutineScope = videoCoroutineScope,
                    errorFiltering = errorFiltering,
                )
            )
        } else {
            emptyList()
        }
    }

    /**
     * Builds providers to report a failure that happened before any PlayVideo existed. Only NPAW
     * can be created, with a null playVideo and the load error details.
     */
    fun createInitErrorAnalyticsProviders(
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
        errorFiltering: ErrorFiltering,
        loadErrorDetails: VideoLoadErrorDetails?,
    ): List<AnalyticsProvider> {
        // Preview mode reports nothing for init errors, unlike normal playback where NPAW may
        // still be returned.
        if (playerInit.clientConfig.playerMode == PlayerMode.PREVIEW) {
            return emptyList()
        }
        return listOfNotNull(
            provideNpawAnalytics(
                playVideo = null,
                videoLifecycle = videoLifecycle,
                videoCoroutineScope = videoCoroutineScope,
                errorFiltering = errorFiltering,
                videoLoadErrorDetails = loadErrorDetails,
            )
        )
    }

    /**
     * Requires only the NPAW tracking config. playVideo, its NPAW metadata and the load error
     * details may each be null, as the init-error path relies on.
     */
    private fun provideNpawAnalytics(
        playVideo: PlayVideo?,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
        errorFiltering: ErrorFiltering,
        videoLoadErrorDetails: VideoLoadErrorDetails? = null,
    ): NpawAnalyticsProvider? {
        val npawTrackingConfig = playerInit.playerConfig.trackingConfig?.npawTrackingConfig
        // Taken before the config check but only used if the config is present. It stays null when
        // there is no video or the video carries no NPAW metadata.
        val npawTrackingMetadata =
            playVideo?.videoPlayback?.videoTrackingMetadata?.npawTrackingMetadata
        if (npawTrackingConfig == null) return null
        // Passes the factory's shared npawApi, so every NPAW provider created here and destroy act
        // on the same instance.
        return NpawAnalyticsProvider(
            npawApi = npawApi,
            player = player,
            npawTrackingConfig = npawTrackingConfig,
            npawTrackingMetadata = npawTrackingMetadata,
            playerInit = playerInit,
            playVideo = playVideo,
            loadErrorDetails = videoLoadErrorDetails,
            streamTypeHandler = streamTypeHandler,
            errorFiltering = errorFiltering,
            context = context,
            videoLifecycle = videoLifecycle,
            videoCoroutineScope = videoCoroutineScope,
        )
    }

    /**
     * Needs both the Nielsen config and the video's Nielsen metadata, and returns null if either
     * is missing.
     */
    private fun provideNielsenAnalytics(
        playVideo: PlayVideo,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
    ): NielsenAnalyticsProvider? {
        val nielsenTrackingConfig =
            playerInit.playerConfig.trackingConfig?.nielsenTrackingConfig
        val nielsenTrackingMetadata =
            playVideo.videoPlayback.videoTrackingMetadata?.nielsenTrackingMetadata
        if (nielsenTrackingConfig == null || nielsenTrackingMetadata == null) {
            return null
        }
        // Receives a constructor reference rather than an instance, so the provider creates its
        // NielsenApiImpl itself.
        return NielsenAnalyticsProvider(
            nielsenApiFactory = ::NielsenApiImpl,
            player = player,
            trackingConfig = nielsenTrackingConfig,
            trackingMetadata = nielsenTrackingMetadata,
            playerInit = playerInit,
            playVideo = playVideo,
            context = context,
            lifecycle = videoLifecycle,
            coroutineScope = videoCoroutineScope,
        )
    }

    /**
     * Needs both the Nordic video tracking config and metadata, and returns null if either is
     * missing.
     */
    private fun provideNordicVideoTrackingAnalytics(
        playVideo: PlayVideo,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
    ): NordicVideoTrackingAnalyticsProvider? {
        val nordicVideoTrackingConfig =
            playerInit.playerConfig.trackingConfig?.nordicVideoTrackingConfig
        val nordicVideoTrackingMetadata =
            playVideo.videoPlayback.videoTrackingMetadata?.nordicVideoTrackingMetadata
        if (nordicVideoTrackingConfig == null || nordicVideoTrackingMetadata == null) {
            return null
        }
        // The endpoints come from the per-video metadata while the client name comes from the
        // player-wide config. A new API object is built for each video.
        val nordicVideoTrackingApi =
            NordicVideoTrackingApiImpl(
                endpointUrl = nordicVideoTrackingMetadata.endpointUrl,
                anonymousEndpointUrl = nordicVideoTrackingMetadata.anonymousEndpointUrl,
                clientName = nordicVideoTrackingConfig.clientName,
                playerConfig = playerInit.playerConfig,
                clientConfig = playerInit.clientConfig,
            )
        // Shares the factory's device id flow with the FinnPanel and Kantar providers. The
        // long-living scope is a fresh MainScope, separate from videoCoroutineScope, so cancelling
        // the video scope does not cancel it.
        return NordicVideoTrackingAnalyticsProvider(
            nordicVideoTrackingApi = nordicVideoTrackingApi,
            player = player,
            nordicVideoTrackingDeviceId = nordicVideoTrackingDeviceId,
            trackingConfig = nordicVideoTrackingConfig,
            trackingMetadata = nordicVideoTrackingMetadata,
            playerInit = playerInit,
            playVideo = playVideo,
            lifecycle = videoLifecycle,
            coroutineScope = videoCoroutineScope,
            longLivingCoroutineScope = MainScope(),
        )
    }

    /**
     * Needs both the Kilkaya config and metadata, and returns null if either is missing.
     */
    private fun provideKilkayaAnalytics(
        playVideo: PlayVideo,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
    ): KilkayaAnalyticsProvider? {
        val kilkayaTrackingConfig =
            playerInit.playerConfig.trackingConfig?.kilkayaTrackingConfig
        val kilkayaTrackingMetadata =
            playVideo.videoPlayback.videoTrackingMetadata?.kilkayaTrackingMetadata
        if (kilkayaTrackingConfig == null || kilkayaTrackingMetadata == null) {
            return null
        }
        // Live streams report a length of 0. Other videos use durationS converted with toInt(), so
        // a fractional duration such as 125.9 becomes 125.
        val mediaLengthInSeconds =
            if (kilkayaTrackingMetadata.isLive) 0 else playVideo.videoPlayback.video.durationS.toInt()
        // Maps the client device type to the platform value Kilkaya receives.
        val platform = when (playerInit.clientConfig.deviceType) {
            DeviceType.MOBILE,
            DeviceType.TABLET,
            -> KilkayaPlatform.MOBILE

            // Set-top boxes count as TV. Any device type not listed in either branch falls through
            // to OTHER.
            DeviceType.TV,
            DeviceType.STB_TELIA,
            DeviceType.STB_DNA,
            -> KilkayaPlatform.TV

            else -> KilkayaPlatform.OTHER
        }
        val kilkayaApi = KilkayaApiImpl(
            kilkayaTrackingConfig = kilkayaTrackingConfig,
            kilkayaTrackingMetadata = kilkayaTrackingMetadata,
            mediaLengthInSeconds = mediaLengthInSeconds,
            platform = platform,
            context = context,
            playerConfig = playerInit.playerConfig,
            clientConfig = playerInit.clientConfig,
        )
        // Like the Nordic video tracking provider, it gets its own MainScope that outlives
        // videoCoroutineScope.
        return KilkayaAnalyticsProvider(
            kilkayaApi = kilkayaApi,
            player = player,
            lifecycle = videoLifecycle,
            coroutineScope = videoCoroutineScope,
            longLivingCoroutineScope = MainScope()
        )
    }

    /**
     * Needs only per-video FinnPanel metadata. No player-wide FinnPanel config is consulted, and a
     * missing metadata value returns null.
     */
    private fun provideFinnPanelAnalytics(
        playVideo: PlayVideo,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
    ): FinnPanelProvider? {
        val finnPanelTrackingMetadata =
            playVideo.videoPlayback.videoTrackingMetadata?.finnPanelTrackingMetadata
                ?: return null
        val finnPanelApi = FinnPanelApiImpl(
            context = context,
            finnPanelTrackingMetadata = finnPanelTrackingMetadata,
            playerConfig = playerInit.playerConfig,
            clientConfig = playerInit.clientConfig,
        )
        // Receives the shared device id flow rather than a resolved value, so the id can arrive
        // after the provider is created.
        return FinnPanelProvider(
            finnPanelApi = finnPanelApi,
            nordicVideoTrackingDeviceId = nordicVideoTrackingDeviceId,
            player = player,
            lifecycle = videoLifecycle,
            coroutineScope = videoCoroutineScope,
        )
    }

    /**
     * Like FinnPanel, it needs only the per-video Kantar metadata and returns null without it.
     */
    private fun provideKantarAnalytics(
        playVideo: PlayVideo,
        videoLifecycle: Lifecycle,
        videoCoroutineScope: CoroutineScope,
    ): KantarProvider? {
        val kantarTrackingMetadata =
            playVideo.videoPlayback.videoTrackingMetadata?.kantarTrackingMetadata
                ?: return null
        val kantarApi = KantarApiImpl(
            kantarTrackingMetadata = kantarTrackingMetadata,
            context = context,
            playerConfig = playerInit.playerConfig,
            clientConfig = playerInit.clientConfig,
        )
        return KantarProvider(
            kantarApi = kantarApi,
            nordicVideoTrackingDeviceId = nordicVideoTrackingDeviceId,
            player = player,
            videoLifecycle = videoLifecycle,
            videoCoroutineScope = videoCoroutineScope,
        )
    }

    /**
     * Releases only the shared NpawApi. The other providers are not referenced by the factory
     * after creation, so nothing else is released here.
     */
    fun destroy() {
        npawApi.destroy()
    }
}
