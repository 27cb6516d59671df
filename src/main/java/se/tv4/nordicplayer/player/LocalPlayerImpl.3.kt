package se.tv4.nordicplayer.player

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderFactory
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.AnalyticsProviderFactory
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.devicestate.DeviceStateManagers
import se.tv4.nordicplayer.drm.DrmFactory
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.player.workaround.HttpWorkaround
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.service.offline.manager.DownloadManager
import se.tv4.nordicplayer.state.EndCreditsState
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.DeviceId
import se.tv4.nordicplayer.util.combine
import se.tv4.nordicplayer.util.combine3
import se.tv4.nordicplayer.util.combine5
import se.tv4.nordicplayer.util.getSharedPreferencesGdprConsentString
import se.tv4.nordicplayer.util.getLinkDownstreamBandwidthKbps
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.VideoType
import se.tv4.nordicplayer.video.isLargerThanOrEquals
import se.tv4.nordicplayer.video.minus

class LocalPlayerImpl(
    private val context: Context,
    override val playerConfig: PlayerConfig,
    override val clientConfig: ClientConfig,
    clientAuthentication: ClientAuthentication,
    isActivityFinishing: () -> Boolean,
    parentLifecycle: Lifecycle,
    application: Application,
    val videoService: VideoService,
    private val downloadManager: DownloadManager?,
) : LocalPlayer() {

    override val playerInit: PlayerInit = PlayerInit(
        playerConfig = playerConfig,
        clientConfig = clientConfig,
        clientAuthentication = clientAuthentication,
        gdprConsentString = { context.getSharedPreferencesGdprConsentString() },
        isActivityFinishing = isActivityFinishing,
    )

    private val lifecycleWrapper = DestroyableLifecycleWrapper(parentLifecycle)

    internal override val lifecycle: Lifecycle = lifecycleWrapper.lifecycle

    internal val coroutineScope: LifecycleCoroutineScope = lifecycle.coroutineScope

    private val _video = MutableStateFlow<PlayVideo?>(null)

    override val video: StateFlow<PlayVideo?> = _video

    init {
        parentLifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                destroy()
            }
        })
    }

    internal val internalIsLive = MutableStateFlow<Boolean?>(null)

    private val isDownloaded = MutableStateFlow(false)

    private val streamTypeHandler = StreamTypeHandler(coroutineScope, internalIsLive)

    private val _isFrozen = MutableStateFlow<Boolean?>(null)
    internal val isFrozen: StateFlow<Boolean?> = _isFrozen

    internal var bufferings = emptyList<BufferTime>()

    private val deviceId = DeviceId(context.applicationContext)

    private val analyticsProviderFactory = AnalyticsProviderFactory(
        player = this,
        playerInit = playerInit,
        context = context,
        app = application,
        streamTypeHandler = streamTypeHandler,
        deviceId = deviceId.id,
    )

    private var analyticsProviders: List<AnalyticsProvider> = emptyList()

    internal val httpWorkaround = HttpWorkaround(
        httpTimeoutMs = playerConfig.playerSettings.httpTimeoutMs,
        dnsFallbackLookupUrl = playerConfig.playerSettings.dnsFallbackLookupUrl,
        dnsFallbackBootstrapIps = playerConfig.playerSettings.dnsFallbackBootstrapIps,
    )

    private val httpFactory = OkHttpDataSource.Factory(
        httpWorkaround.getOkHttpClient(playerInit.getUserAgentVersionData()),
    )

    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).apply {
        (
            playerConfig.playerSettings.initialBitrateEstimate
                ?: context.getLinkDownstreamBandwidthKbps()?.times(1_000L)
            )?.let { setInitialBitrateEstimate(it) }
    }.build()

    private val adsProviderFactory = AdsProviderFactory(
        player = this,
        playerInit = playerInit,
        coroutineScope = coroutineScope,
        streamTypeHandler = streamTypeHandler,
        getStateDumpForLogging = { getStateDumpForLogging() },
        lifecycle = lifecycle,
        okHttpClient = { httpWorkaround.getOkHttpClient(playerInit.getUserAgentVersionData()) },
        application = application,
    )

    private val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
    internal val userSessionHandler = UserSessionHandler(
        initialAccessToken = clientAuthentication.getCurrentAccessToken(),
        fetchAccessToken = LocalPlayerImplUserSessionHandlerClosure(clientAuthentication),
    )
    private val drmFactory = DrmFactory(playerInit, dataSourceFactory, videoService, userSessionHandler)

    private val adsProviderHolder = MutableStateFlow<AdsProviderInit>(AdsProviderInit.Uninitialized)

    private val adsProvider: StateFlow<AdsProvider?> = LocalPlayerImplSpecialInlinedMapClosure(adsProviderHolder)
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val adsProviderAdBreaksForSeekHandler: Flow<List<SeekHandlerAdBreak>> =
        adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure())

    private val skipPlayedAds = LocalPlayerImplSpecialInlinedMapClosure2(streamTypeHandler.streamInfo)
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)
    internal val seekHandler = SeekHandler(
        coroutineScope = coroutineScope,
        getSeekHandlerData = { extractSeekHandlerData() },
        getPositionRelationToLiveWindow = { position, liveWindowStart ->
            getPositionRelationToLiveWindow(
                position = position,
                liveWindowStart = liveWindowStart,
            )
        },
        skipPlayedAds = skipPlayedAds,
        adBreakMarkers = adsProviderAdBreaksForSeekHandler,
    )

    internal val exoPlayerHandler = ExoPlayerHandler(
        playerConfig = playerConfig,
        clientConfig = clientConfig,
        context = context,
        mediaSourceFactory = createMediaSourceFactory(),
        shouldMatchContentFrameRateAlways = shouldMatchContentFrameRateAlways(context),
        coroutineScope = coroutineScope,
        seekHandler = seekHandler,
        triggerPlayerError = { handlePlayerError(it) },
        bandwidthMeter = bandwidthMeter,
        streamTypeHandler = streamTypeHandler,
        inPictureInPicture = LocalPlayerImplSpecialInlinedMapClosure3(video).distinctUntilChanged(),
        inBackground = LocalPlayerImplSpecialInlinedMapClosure4(video).distinctUntilChanged(),
    )

    override val isPaused = exoPlayerHandler.isPaused.combine(isFrozen, LocalPlayerImplIsPausedClosure3)
        .runningFold(exoPlayerHandler.isPaused.value, LocalPlayerImplIsPausedClosure4()).stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            false,
        )
    override val playbackState = exoPlayerHandler.playbackState
    override val isSeeking = seekHandler.isSeeking

    private val _playbackSpeed = MutableStateFlow(
        1f,
    )

    override val playbackSpeed: StateFlow<Float> = _playbackSpeed

    override val frameRate = LocalPlayerImplSpecialInlinedMapClosure5(exoPlayerHandler.playbackFormat)
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val _isPip = MutableStateFlow(false)

    override val isPip: StateFlow<Boolean> = _isPip

    override val videoStreamBitrateKbps = LocalPlayerImplSpecialInlinedMapClosure6(exoPlayerHandler.playbackFormat)
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val _error = MutableStateFlow<PlaybackException?>(null)

    override val error: StateFlow<PlaybackException?> = _error

    override val audioVolume: StateFlow<Float> = exoPlayerHandler.audioVolume

    override val aspectRatio: StateFlow<AspectRatio> = exoPlayerHandler.aspectRatio

    override val bitrateEstimate: StateFlow<Long> = exoPlayerHandler.bitrateEstimate

    override val isSwitchingStream: StateFlow<Boolean> = exoPlayerHandler.playbackStateFrozen
    override val isRenderingVideo: StateFlow<Boolean> = combine3(
        flow = exoPlayerHandler.firstFrameRendered,
        flow2 = playbackState,
        flow3 = isSwitchingStream,
        scope = coroutineScope,
        initialValue = false,
        transform = LocalPlayerImplIsRenderingVideoClosure(),
    )

    init {
        coroutineScope.launch {
            exoPlayerHandler.firstFrameRendered.collectLatest(LocalPlayerImplClosure2x1(this@LocalPlayerImpl))
        }
        coroutineScope.launch {
            // Shared with the collector so it can remember the previously seen state
            val previousState = AtomicReference<PlaybackState?>()
            exoPlayerHandler.playbackState.collectLatest(LocalPlayerImplClosure3x1(previousState, this@LocalPlayerImpl))
        }
        coroutineScope.launch {
            combine(
                isPaused,
                isFrozen,
                LocalPlayerImplClosure4x1(),
            ).collect(LocalPlayerImplClosure4x2(this@LocalPlayerImpl))
        }
    }

    private val canRetryInitialCodecErrors = AtomicBoolean(true)

    private val _playbackAction =
        MutableSharedFlow<PlaybackAction>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val playbackAction: Flow<PlaybackAction> = merge(
        _playbackAction,
        exoPlayerHandler.playbackAction,
        seekHandler.playbackAction,
    )

    private val rawAdEvents: Flow<RawAdEvent> = adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure2())

    private var previousContentDuration: ContentTime? = null

    override val contentDuration = combine(
        flow = exoPlayerHandler.rawDuration,
        flow2 = adsProvider,
        flow3 = isSeeking,
    ) { duration, adsProvider, isSeeking ->
        when {
            isSeeking -> {
                // Keep the previous duration while seeking
                previousContentDuration
            }

            duration == null -> {
                null
            }

            else -> {
                val adjustedDuration = adsProvider?.getContentTimeFromRawTime(RawTime(duration))
                adjustedDuration ?: ContentTime(duration)
            }
        }
    }
        // Remember the last emitted duration for use while seeking
        .onEach { previousContentDuration = it }
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    internal val streamSwitchAwarePlayheadMs = exoPlayerHandler.streamSwitchAwarePlayheadMs
    override val rawExoplayerPosition = exoPlayerHandler.rawPosition
    override val rawPositionWithPendingSeek = combine(
        exoPlayerHandler.playheadMs,
        seekHandler.pendingSeek,
        LocalPlayerImplRawPositionWithPendingSeekClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override val playbackEpoch = exoPlayerHandler.playbackEpoch
    override val playbackLiveOffsetMs = exoPlayerHandler.playbackLiveOffsetMs

    override val liveWindowStart = LocalPlayerImplSpecialInlinedMapClosure7(exoPlayerHandler.playbackEpoch)
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val _subtitleSize = MutableStateFlow<SubtitleSize?>(null)

    override val videoLoopIndex = exoPlayerHandler.videoLoopIndex

    override val exoPlayer = exoPlayerHandler.exoPlayer

    override val languageTracks =
        combine(exoPlayerHandler.languageTracks, _subtitleSize, coroutineScope, transform = LocalPlayerImplLanguageTracksClosure())

    override val preferredAudioLanguage = exoPlayerHandler.preferredAudioLanguage
    override val preferredSubtitleLanguage = exoPlayerHandler.preferredSubtitleLanguage

    internal val errorFiltering = ErrorFiltering()

    override val rawDuration = exoPlayerHandler.rawDuration.stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        null,
    )

    override val adImmunityRemainingMs: StateFlow<Long> = combine(
        flow = adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure3()),
        flow2 = seekHandler.liveAdImmunityRemainingMs,
        scope = coroutineScope,
        transform = LocalPlayerImplAdImmunityRemainingMsClosure2(),
    )

    private val adsProviderType =
        LocalPlayerImplSpecialInlinedMapClosure8(adsProvider).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val _skippedMarkers = MutableStateFlow<List<SkippableMarker>>(emptyList())

    val canSkipAds = LocalPlayerImplSpecialInlinedMapClosure9(video)
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    internal val internalAdState = combine(
        seekHandler.seenAdBreakTags,
        adsProviderHolder.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure4()),
        LocalPlayerImplInternalAdStateClosure2(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, InternalAdState.Uninitialized)

    private val streamSwitchingNonStitchedVideoAd = combine(
        seekHandler.streamSwitchingNonStitchedVideoAd,
        streamTypeHandler.streamInfo,
        LocalPlayerImplSpecialInlinedMapClosure10(internalAdState),
        LocalPlayerImplStreamSwitchingNonStitchedVideoAdClosure2(),
    ).distinctUntilChanged().stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * The [VideoAd] that is active.
     */
    val videoAd: StateFlow<VideoAd?> = combine(
        LocalPlayerImplSpecialInlinedMapClosure11(internalAdState),
        LocalPlayerImplSpecialInlinedMapClosure12(streamSwitchingNonStitchedVideoAd),
        LocalPlayerImplVideoAdClosure3(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    override val playbackPosition: StateFlow<ContentTime?> = combine(
        rawPositionWithPendingSeek.filterNotNull(),
        contentDuration.filterNotNull(),
        adsProvider,
        LocalPlayerImplPlaybackPositionClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    override val isLive: StateFlow<Boolean?> = combine(
        exoPlayerHandler.isLive,
        seekHandler.isLiveStreamInfoAvailable,
        seekHandler.isLiveStreamEnded,
        LocalPlayerImplIsLiveClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    override val isAtLiveEdge = combine(
        isLive,
        exoPlayerHandler.distanceFromLiveEdgeMs,
        streamTypeHandler.streamInfo,
        LocalPlayerImplIsAtLiveEdgeClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val canChangePlaybackSpeed = combine(
        LocalPlayerImplSpecialInlinedMapClosure13(internalAdState),
        isLive,
        LocalPlayerImplCanChangePlaybackSpeedClosure2(),
    ).stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        null,
    )

    init {
        coroutineScope.launch {
            combine(
                canChangePlaybackSpeed,
                playbackSpeed,
                LocalPlayerImplClosure5x1(),
            ).collectLatest(LocalPlayerImplClosure5x2(this@LocalPlayerImpl))
        }
        coroutineScope.launch {
            isLive.collectLatest(LocalPlayerImplClosure6x1(this@LocalPlayerImpl))
        }
    }

    override val activeSkippableMarker = combine(
        LocalPlayerImplSpecialInlinedMapClosure14(video),
        playbackPosition,
        _skippedMarkers,
        LocalPlayerImplSpecialInlinedMapClosure15(internalAdState),
        isRenderingVideo,
        LocalPlayerImplActiveSkippableMarkerClosure3(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val canSeekLiveStream: Flow<Boolean> = combine(
        flow = video,
        flow2 = isPaused,
        flow3 = streamSwitchAwarePlayheadMs,
    ) { video, isPaused, playheadMs ->
        canSeekLiveStream(
            video?.videoPlayback?.ssaiStreamInfo,
            isPaused,
            streamTypeHandler.streamInfo.value.streamSwitchType,
            playheadMs,
        )
    }

    private val canSkipCurrentAd: Flow<Boolean> = combine(
        canSkipAds,
        LocalPlayerImplSpecialInlinedMapClosure16(adImmunityRemainingMs),
        LocalPlayerImplSpecialInlinedMapClosure17(internalAdState),
        streamSwitchingNonStitchedVideoAd,
        LocalPlayerImplCanSkipCurrentAdClosure3(),
    )

    override val canSeek: StateFlow<Boolean?> = combine(
        LocalPlayerImplSpecialInlinedMapClosure18(video),
        canSeekLiveStream,
        canSkipCurrentAd,
        LocalPlayerImplCanSeekClosure2(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    override val canPause: StateFlow<Boolean?> =
        LocalPlayerImplSpecialInlinedMapClosure19(video).stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override val canShowPauseAds: StateFlow<Boolean?> =
        LocalPlayerImplSpecialInlinedMapClosure20(video).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    override val canSeekToLive: StateFlow<Boolean> = combine(
        video,
        seekHandler.isLiveStreamEnded,
        isLive,
        LocalPlayerImplCanSeekToLiveClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, false)

    override val canStartLiveFromBeginning: StateFlow<Boolean> = combine(
        canSeekToLive,
        video,
        LocalPlayerImplCanStartLiveFromBeginningClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, false)

    override val playbackRealTimeMsEpoch: StateFlow<Long?> =
        exoPlayerHandler.playbackRealTimeMsEpoch

    override val endCreditsState: StateFlow<EndCreditsState> = combine5(
        playbackPosition,
        video,
        exoPlayerHandler.isEnded,
        internalAdState,
        contentDuration,
        coroutineScope,
        EndCreditsState.END_CREDITS_NOT_STARTED,
    ) { playbackPosition, video, isEnded, internalAdState, contentDuration ->
        val videoPlayback = video?.videoPlayback
        if (internalAdState is InternalAdState.OngoingAd || playbackPosition == null || videoPlayback == null) {
            return@combine5 EndCreditsState.END_CREDITS_NOT_STARTED
        }
        val playingVideo = videoPlayback.video
        if (playingVideo.isLive || playingVideo.type != VideoType.DEFAULT) {
            return@combine5 EndCreditsState.END_CREDITS_NOT_STARTED
        }
        // Without a known end credits position, fall back to a fixed offset from the end of the content
        val endCreditsPosition = videoPlayback.endCreditsPosition
            ?: contentDuration?.minus(
                playerConfig.playerSettings.defaultEndCreditsPositionFromEndMs.toDuration(DurationUnit.MILLISECONDS),
            )
            ?: return@combine5 EndCreditsState.END_CREDITS_NOT_STARTED
        when {
            isEnded -> EndCreditsState.END_CREDITS_ENDED
            playbackPosition.isLargerThanOrEquals(endCreditsPosition) -> EndCreditsState.END_CREDITS_STARTED
            else -> EndCreditsState.END_CREDITS_NOT_STARTED
        }
    }

    override val recoverableError: Flow<RecoverableError?> = merge(
        adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure5()),
        drmFactory.recoverableError,
    )

    private val upcomingAdsProviderAdBreaks: Flow<List<AdBreakMarker>> =
        adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure6())

    override val upcomingAdBreaks = combine(
        upcomingAdsProviderAdBreaks,
        seekHandler.upcomingLiveAdBreaks,
        adsProvider,
        LocalPlayerImplUpcomingAdBreaksClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    internal var pauseAds = PauseAds(
        coroutineScope = coroutineScope,
        canShowPauseAds = canShowPauseAds,
        isPaused = isPaused,
        adsProvider = adsProvider,
        videoAd = LocalPlayerImplSpecialInlinedMapClosure21(videoAd),
        playbackState = LocalPlayerImplSpecialInlinedMapClosure22(playbackState),
        isPip = isPip,
    )
        private set

    override val pauseAd = pauseAds.pauseAd

    override val vodDuration: Flow<ContentTime?> = contentDuration.combine(
        isLive,
        LocalPlayerImplVodDurationClosure(),
    )

    override val isRenderingContent: Flow<Boolean> = combine(
        isRenderingVideo,
        videoAd,
        pauseAd,
        LocalPlayerImplIsRenderingContentClosure(),
    )

    override val activeDisclaimerMarker = LocalPlayerImplSpecialInlinedMapClosure23(
        combine(
            video,
            playbackPosition,
            upcomingAdBreaks,
            isRenderingContent,
            vodDuration,
        ) { video, playbackPosition, upcomingAdBreaks, isRenderingContent, vodDuration ->
            val videoPlayback = video?.videoPlayback ?: return@combine false
            val contentRating = videoPlayback.video.contentRating
            if (contentRating == null || !contentRating.isProductPlacement || playbackPosition == null || !isRenderingContent) {
                return@combine false
            }
            val productPlacementDuration = playerConfig.playerSettings.productPlacementDuration
                ?: return@combine false
            val position = playbackPosition.duration
            // At the start of the content
            if (position > 0.toDuration(DurationUnit.MILLISECONDS) && position < productPlacementDuration) {
                return@combine true
            }
            val endCreditsPosition = videoPlayback.endCreditsPosition
                ?: vodDuration?.minus(
                    playerConfig.playerSettings.defaultEndCreditsPositionFromEndMs.toDuration(DurationUnit.MILLISECONDS),
                )
            // Just before the end credits
            if (endCreditsPosition != null &&
                position > endCreditsPosition.duration - productPlacementDuration &&
                position < endCreditsPosition.duration
            ) {
                return@combine true
            }
            // Just after an ad break
            upcomingAdBreaks.any { marker ->
                val adBreakEnd = marker.startTime.duration +
                    (marker.duration?.duration ?: 0.toDuration(DurationUnit.MILLISECONDS))
                position > adBreakEnd && position < adBreakEnd + productPlacementDuration
            }
        },
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override val deviceStateManagers = DeviceStateManagers(this, lifecycle, coroutineScope, context)

    private var preloadState = MutableStateFlow<PreloadState>(PreloadState.NoPreload)

    init {
        coroutineScope.launch {
            seekHandler.requestedSeek.collect(LocalPlayerImplClosure7x1(this@LocalPlayerImpl))
        }
    }
}
