package se.tv4.nordicplayer.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.AdsProviderFactory
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.AnalyticsProviderFactory
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.service.offline.manager.DownloadManager
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.Either
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.ms

@Suppress("TooGenericExceptionThrown")
@UnstableApi
class LocalPlayerImpl(
    var playerConfig: PlayerConfig,
    var clientConfig: ClientConfig,
    private val videoService: VideoService,
    private val exoPlayerProvider: ExoPlayerProvider,
    private val subtitleStyle: SubtitleStyle,
    private val mediaSourceFactoryProvider: MediaSourceFactoryProvider,
    private val mediaDataSourceFactoryProvider: MediaDataSourceFactoryProvider,
    private val bitmapLoader: BitmapLoader,
    private val downloadManager: DownloadManager?,
    private val lifecycle: Lifecycle,
    private val stateCollector: PlayerStateCollector,
    internal val coroutineScope: LifecycleCoroutineScope,
    private val analyticsProviderFactory: AnalyticsProviderFactory,
    private val adsProviderFactory: AdsProviderFactory,
    internal val errorFiltering: ErrorFiltering,
    private val drmProvider: DrmProvider?,
    private val debugActionsRequester: DebugActionsRequester? = null,
) : LocalPlayer() {

    private enum class BuildMediaItemError {
        DownloadMissingOfflineModeSpecified,
        DownloadExpiredOfflineModeSpecified,
        PlaybackUrlMissing,
    }

    private val streamTypeHandler = StreamTypeHandler()

    private val _isFrozen: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val _video = MutableStateFlow<PlayVideo?>(null)

    private val _subtitleSize = MutableStateFlow<SubtitleSize?>(null)

    private val adsProviderHolder = MutableStateFlow<AdsProviderInit>(AdsProviderInit.NoAdsProvider)

    private val canRetryInitialCodecErrors = AtomicBoolean(false)

    private var analyticsProviders: List<AnalyticsProvider> = emptyList()

    private var currentVideoLifecycleWrapper: DestroyableLifecycleWrapper? = null

    private var currentVideoCoroutineScope: CoroutineScope? = null

    internal val seekHandler = SeekHandler(id, analyticsProviderFactory, logger, coroutineScope)
    internal val exoPlayerHandler = ExoPlayerHandler(
        initExoPlayerConfig,
        exoPlayerProvider,
        playerConfig,
        subtitleStyle,
        mediaSourceFactoryProvider,
        mediaDataSourceFactoryProvider,
        bitmapLoader,
        drmProvider,
        isMultiView,
        logger,
        streamTypeHandler,
        rawCurrentSsaiTime,
        debugActionsRequester,
    )

    private var executeOnFirstPlay: (() -> Unit)? = null

    private suspend fun startWithValidManifest(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
    ) {
        val isLiveStreamSwitch =
            videoPlayback.video.isLive && video.value?.videoPlayback?.video?.assetId == videoPlayback.video.assetId
        val liveStreamSwitchToPositionMs = if (isLiveStreamSwitch) {
            when (playbackOptions.usedStreamSwitchType) {
                StreamSwitchType.START -> 0L
                StreamSwitchType.LIVE -> exoPlayerHandler.currentLiveDurationMs
                StreamSwitchType.ORIGIN -> playbackOptions.startPosition.ms
            }
        } else {
            null
        }
        if (preloadState.value == PreloadState.NoPreload) {
            stopPlayback(playbackOptions.isRestart, isLiveStreamSwitch, liveStreamSwitchToPositionMs)
        }

        val startFrozen = playbackOptions.startFrozen || _isFrozen.value
        if (!playbackOptions.startPaused && !startFrozen) {
            // Start playing immediately, unless we are starting paused.
            play()
        } else {
            // A frozen start pauses without updating the paused state.
            pause(updatePausedState = !startFrozen)
        }

        val playVideo = PlayVideo(videoPlayback, playbackOptions)
        _video.value = playVideo
        _subtitleSize.value = playbackOptions.subtitleSize

        val lifecycleWrapper = DestroyableLifecycleWrapper(getLifecycle())
            .also { currentVideoLifecycleWrapper = it }
        val videoLifecycle = lifecycleWrapper.lifecycle
        val videoScope = videoLifecycle.coroutineScope
            .also { currentVideoCoroutineScope = it }
        analyticsProviders = analyticsProviderFactory.createAnalyticsProviders(
            playVideo,
            videoLifecycle,
            videoScope,
            errorFiltering,
        )

        if (playbackOptions.isPrebuffered || preloadState.value is PreloadState.Preloaded) {
            if (playbackOptions.startPaused) {
                // Run when playback is first started
                executeOnFirstPlay = {
                    analyticsProviders = analyticsProviderFactory.createAnalyticsProviders(
                        playVideo,
                        videoLifecycle,
                        videoScope,
                        errorFiltering,
                    )
                }
            }
        }

        val mimeType = when (playVideo.videoPlayback.streamType) {
            StreamProtocolType.HLS -> MimeTypes.APPLICATION_M3U8
            StreamProtocolType.DASH -> MimeTypes.APPLICATION_MPD
        }

        streamTypeHandler.updateFromPlayback(videoPlayback, playbackOptions)
        val url = streamTypeHandler.getOriginalUrl()
        if (url.isNullOrEmpty() && clientConfig.playerMode != PlayerMode.OFFLINE) {
            handleError(
                videoId = videoPlayback.video.assetId,
                error =
                    PlaybackException(
                        message = "Manifest URL is empty",
                        category = ErrorCategory.INTEGRATION_ERROR,
                        errorCode = "P1002",
                        stateDump = stateDumpForLogging,
                    ),
            )
            return
        }

        if (clientConfig.playerMode == PlayerMode.OFFLINE && downloadManager == null) {
            handleError(
                videoId = videoPlayback.video.assetId,
                error =
                    PlaybackException(
                        message = "Missing DownloadManager, when playerMode is set to OFFLINE a DownloadManager is needed!",
                        category = ErrorCategory.INTEGRATION_ERROR,
                        errorCode = "P1006",
                        stateDump = stateDumpForLogging,
                    ),
            )
            return
        }
        val mediaItem = when (val result = buildMediaItem(videoPlayback, playbackOptions, url, mimeType, isLiveStreamSwitch)) {
            is Either.Success -> result.value
            is Either.Error -> {
                handleError(
                    videoId = videoPlayback.video.assetId,
                    error =
                        PlaybackException(
                            message = "Media item is empty: ${result.value}",
                            category = ErrorCategory.INTEGRATION_ERROR,
                            errorCode = "P1005",
                            stateDump = stateDumpForLogging,
                        ),
                )
                return
            }
        }

        // Create AdsProvider
        val isAdARSegmentsActive = clientConfig.playerMode != PlayerMode.OFFLINE && playVideo.videoPlayback.isAdsEnabled

        val adsProvider = if (isAdARSegmentsActive && (
                playbackOptions.usedStreamSwitchType != StreamSwitchType.ORIGIN ||
                    playVideo.videoPlayback.originUrl == null ||
                    !playVideo.videoPlayback.video.isLive
                )
        ) {
            adsProviderFactory.createAdsProvider(
                playVideo = playVideo,
                scope = videoScope,
            )
        } else {
            null
        }
        adsProviderHolder.value = adsProvider?.let { AdsProviderInit.AdsProviderReady(it) }
            ?: AdsProviderInit.NoAdsProvider

        val mediaItemWithPosition = adsProvider?.let {
            try {
                it.start(mediaItem)
            } catch (e: PlaybackException) {
                handleError(
                    videoId = videoPlayback.video.assetId,
                    error = e,
                )
                return
            }
        }

        // To play a stream that initially uses a different type, we need to update the StreamTypeHandler
        mediaItemWithPosition?.let {
            streamTypeHandler.updateFromMediaItem(it.streamType, it.mediaItem)
        }

        playbackOptions.audioLanguage?.let { audioLanguage ->
            selectAudioLanguage(LanguageTrack(iso3 = audioLanguage))
        }

        selectSubtitleLanguage(
            LanguageTrack(
                iso3 = playbackOptions.subtitleLanguage,
                role = playbackOptions.subtitleRole,
            ),
        )

        // don't create a session handler for video preview
        if (clientConfig.playerMode != PlayerMode.PREVIEW) {
            val ssaiStreamInfo = adsProvider?.ssaiStreamInfo
            val adImmunityTimeMs = playerConfig.playerSettings.adImmunityTimeMs

            seekHandler.initSsaiSessionHandler(
                videoPlayback,
                playbackOptions,
                isAdARSegmentsActive,
                isLiveStreamSwitch,
                ssaiStreamInfo,
                adImmunityTimeMs,
                getVideoService(),
                getLifecycle(),
                streamTypeHandler,
                adsProvider?.getRawTimeFromContentTime(playbackOptions.startPosition),
            )
            videoScope.launch {
                exoPlayerHandler.rawDuration.collectLatest(
                    LocalPlayerImplStartWithValidManifestClosure5x1(this@LocalPlayerImpl),
                )
            }
        }

        canRetryInitialCodecErrors.set(playbackOptions.allowRetryCodecInitErrors)

        val configurableMediaItem = mediaItemWithPosition?.mediaItem ?: mediaItem

        // Start the player from this mediaItem
        exoPlayerHandler.startMediaItem(configurableMediaItem, playbackOptions)

        // Seek to the initial start position
        executeSeek(
            playVideo.toInitialSeekResult(
                if (!playbackOptions.startPositionIncludesInstreamAds && adsProvider != null) {
                    adsProvider.getRawTimeFromContentTime(playbackOptions.startPosition).ms
                } else {
                    playbackOptions.startPosition.ms
                },
                mediaItemWithPosition?.overrideStartPositionMs,
            ),
        )
    }

}
