/*
 * Implements the local player. A request to play an asset is resolved into a VideoPlayback, which
 * becomes a Media3 MediaItem (downloaded, cache-aware and DRM-wrapped). Per-video ads and
 * analytics providers are created for it, and the item is handed to ExoPlayerHandler. Almost all
 * public state is built as StateFlows with combine and stateIn in the player scope, from
 * ExoPlayerHandler, SeekHandler, StreamTypeHandler and the current ads provider. Each flow reads
 * flows declared above it, so declaration order matters. startAsset, start and preload all end in
 * startWithValidManifest, and stopPlayback tears the per-video state down again. restart re-enters
 * through extractPlaybackState so position and languages carry over. Seeks become SeekResult
 * values that executeSeek applies, either inside the current stream or by restarting on another
 * stream variant.
 */
package se.tv4.nordicplayer.player

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.annotation.OptIn
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.ads.AdEvent
import se.tv4.nordicplayer.ads.AdEventType
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderFactory
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.AnalyticsProviderFactory
import se.tv4.nordicplayer.analytics.CustomAnalyticsEvent
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.devicestate.DeviceStateManagers
import se.tv4.nordicplayer.drm.DrmFactory
import se.tv4.nordicplayer.player.cache.ConditionalCachingMediaSourceFactory
import se.tv4.nordicplayer.player.cache.VideoCache
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.player.workaround.HttpWorkaround
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.service.offline.manager.DownloadManager
import se.tv4.nordicplayer.state.DisclaimerMarker
import se.tv4.nordicplayer.state.EndCreditsState
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.LanguageRole
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.DeviceId
import se.tv4.nordicplayer.util.Either
import se.tv4.nordicplayer.util.combine
import se.tv4.nordicplayer.util.combine3
import se.tv4.nordicplayer.util.combine5
import se.tv4.nordicplayer.util.formatEpochTimestamp
import se.tv4.nordicplayer.util.linkDownstreamBandwidthKbps
import se.tv4.nordicplayer.util.getSharedPreferencesGdprConsentString
import se.tv4.nordicplayer.util.toIpAddressListString
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.userAgentVersionData
import se.tv4.nordicplayer.util.isConnectedToInternet
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.VideoLoadErrorDetails
import se.tv4.nordicplayer.video.VideoLoadException
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.VideoType
import se.tv4.nordicplayer.video.ms
import se.tv4.nordicplayer.video.isLargerThanOrEquals
import se.tv4.nordicplayer.video.minus
import se.tv4.nordicplayer.video.ms
import se.tv4.nordicplayer.video.plus
import timber.log.Timber

/**
 * Content position in milliseconds past which extractPlaybackState resumes a START session as
 * ORIGIN; 60,000 ms is one minute.
 */
private const val STREAM_START_THRESHOLD_MS = 60_000L

/**
 * Largest distance from the live edge in milliseconds at which isAtLiveEdge still reports true;
 * the check is inclusive, so exactly 5,000 ms counts as at the edge.
 */
private const val DISTANCE_FROM_LIVE_EDGE_CONSIDERED_LIVE_MS = 5_000

/**
 * Upper bound of the live target offset set on MediaItems built by startUrlSuspend; with the
 * 30,000 ms minimum below, the target lies 30 to 60 seconds behind the live edge.
 */
private const val LIVE_MAX_OFFSET_MS = 60_000L

private const val LIVE_MIN_OFFSET_MS = 30_000L

/**
 * Speed range, 0.9 to 1.2 times normal, that the live configuration in startUrlSuspend lets
 * ExoPlayer use while holding its target offset.
 */
private const val LIVE_MIN_PLAYBACK_SPEED = 0.9f

private const val LIVE_MAX_PLAYBACK_SPEED = 1.2f

/**
 * Live videos and playbacks with SSAI stream info are never cacheable; buildMediaItem gives such
 * items the "no_cache" custom cache key, which the state dump then checks.
 */
internal val VideoPlayback.canCache: Boolean
    get() = !video.isLive && ssaiStreamInfo == null

/**
 * Renders one buffering span as its length, prefixed for ads; for example, an ad span from 1,000
 * to 3,500 ms gives "ad 2500 ms".
 */
internal fun BufferTime.formatTime(): String {
    return (if (isAd) "ad " else "") + (endTimestampMs - startTimestampMs) + " ms"
}

/**
 * Seeking is blocked only for an unpaused session on the LIVE switch variant whose stream info
 * exists, is not marked as not ended, and has a known position; then the position must be below
 * the stream duration. Example: durationMs 10,000 with position 5,000 allows seeking, while
 * position 12,000 blocks it, and so does a missing durationMs. An ended value of null falls
 * through to the duration check just like true.
 */
internal fun canSeekLiveStream(
    streamInfo: SsaiStreamInfo?,
    isPaused: Boolean,
    currentStreamSwitchType: StreamSwitchType?,
    rawPlaybackPositionMs: Long?
): Boolean {
    if (isPaused || currentStreamSwitchType != StreamSwitchType.LIVE) {
        return true
    }

    if (streamInfo == null) {
        return true
    }

    if (streamInfo.ended == false) {
        return true
    }

    if (rawPlaybackPositionMs == null) {
        return true
    }

    val streamEnd = streamInfo.durationMs ?: return false
    return rawPlaybackPositionMs < streamEnd
}

/**
 * Copies the ad's id, position, type and click-through URI, plus the state's own label flag, into
 * the public VideoAd shape.
 */
internal fun InternalAdState.OngoingAd.toVideoAd() = VideoAd(
    id = ad.universalAdId,
    position = ad.position,
    type = ad.type,
    showAdLabel = showAdLabel,
    clickThroughUri = ad.clickThroughUri
)

/**
 * Joins whichever of start, position and end are present with " / "; returns null when all three
 * are absent, so the dump omits its Time entry.
 */
internal fun PlaybackEpoch.stateDumpFormat(): String? = listOfNotNull(
    startTime?.formatEpochTimestamp(),
    position?.formatEpochTimestamp(),
    endTime?.formatEpochTimestamp(),
).joinToString(separator = " / ").takeIf { it.isNotEmpty() }

/**
 * The application parameter defaults to the context's application context; construction fails with
 * IllegalArgumentException if that is not an Application. Property initializers run top to bottom
 * and read earlier ones, so a new field must be placed after everything it uses.
 */
internal class LocalPlayerImpl(
    private val context: Context,
    override val playerConfig: PlayerConfig,
    override val clientConfig: ClientConfig,
    clientAuthentication: ClientAuthentication,
    isActivityFinishing: () -> Boolean,
    parentLifecycle: Lifecycle,
    application: Application = requireNotNull(context.applicationContext as? Application) { "Could not resolve application from context" },
    override val videoService: VideoService,
    private val downloadManager: DownloadManager? = null,
) : LocalPlayer() {

    // The consent provider reads shared preferences on every call and falls back to an empty
    // string, so each video load sees the consent stored at that moment.
    override val playerInit: PlayerInit = PlayerInit(
        playerConfig = playerConfig,
        clientConfig = clientConfig,
        clientAuthentication = clientAuthentication,
        consentStringProvider = { context.getSharedPreferencesGdprConsentString().orEmpty() },
        isActivityFinishing = isActivityFinishing,
    )

    // The player-level lifecycle and coroutineScope come from this wrapper rather than the parent,
    // and destroy calls its destroy.
    private val lifecycleWrapper = DestroyableLifecycleWrapper(parentLifecycle)

    internal override val lifecycle: Lifecycle = lifecycleWrapper.lifecycle

    // Player-level stateIn flows, init collectors and seek jobs run in this scope; per-video work
    // uses a separate scope created in startWithValidManifest or handlePlaybackError.
    internal val coroutineScope: LifecycleCoroutineScope = lifecycle.coroutineScope

    private val _video = MutableStateFlow<PlayVideo?>(null)

    override val video: StateFlow<PlayVideo?> = _video

    // Parent destruction triggers destroy; destroy returns early once isDestroyed is set, so an
    // additional explicit call does nothing.
    init {
        parentLifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                destroy()
            }
        })
    }

    // The same MutableStateFlow instance is handed to StreamTypeHandler below, so both sides see
    // one value.
    internal val internalIsLive = MutableStateFlow<Boolean?>(null)

    // Set by buildMediaItem whenever it decides between a downloaded and a network item; reported
    // in the state dump.
    private val isDownloaded = MutableStateFlow(false)

    private val streamTypeHandler = StreamTypeHandler(coroutineScope, internalIsLive)

    private val _isFrozen = MutableStateFlow(false)

    override val isFrozen: StateFlow<Boolean> = _isFrozen

    // Read by stateDumpForLogging, which formats each span through formatTime.
    internal var bufferings = emptyList<BufferTime>()

    private val deviceId = DeviceId(context.applicationContext)

    // Builds analytics providers for normal videos, init errors and offline mode; it can also
    // supply the data source factory for content, which createMediaSourceFactory prefers.
    private val analyticsProviderFactory = AnalyticsProviderFactory(
        player = this,
        playerInit = playerInit,
        context = context,
        application = application,
        streamTypeHandler = streamTypeHandler,
        nordicVideoTrackingDeviceId = deviceId.id,
    )

    private var analyticsProviders: List<AnalyticsProvider> = emptyList()

    override val httpWorkaround = HttpWorkaround(
        requestTimeoutMs = playerConfig.playerSettings.httpTimeoutMs,
        dnsFallbackLookupUrl = playerConfig.playerSettings.dnsFallbackLookupUrl,
        dnsFallbackBootstrapIps = playerConfig.playerSettings.dnsFallbackBootstrapIps,
    )

    // Content HTTP requests go through the OkHttp client from httpWorkaround, built with the
    // player's user agent data.
    private val httpFactory = OkHttpDataSource.Factory(
        httpWorkaround.getOkHttpClient(playerInit.userAgentVersionData),
    )

    // A configured estimate wins; otherwise the link's downstream kbps is multiplied by 1,000, so
    // 20,000 kbps gives 20,000,000. With neither, the builder keeps its default estimate.
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).apply {
        (
            playerConfig.playerSettings.initialBitrateEstimate
                ?: context.linkDownstreamBandwidthKbps?.times(1_000L)
            )?.let { setInitialBitrateEstimate(it) }
    }.build()

    // stateDumpForLogging is passed as a lambda so it is read only when called; many fields the
    // dump reads are initialized further down this class.
    private val adsProviderFactory = AdsProviderFactory(
        localPlayer = this,
        playerInit = playerInit,
        coroutineScope = coroutineScope,
        streamTypeHandler = streamTypeHandler,
        stateDumpForLogging = { stateDumpForLogging },
        lifecycle = lifecycle,
        httpWorkaroundClient = { httpWorkaround.getOkHttpClient(playerInit.userAgentVersionData) },
        application = application,
    )

    // Fallback data source factory for content when analytics supplies none; DRM also uses it, and
    // its HTTP traffic goes through httpFactory.
    private val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)

    // Starts from the client's current access token; refreshes go through
    // LocalPlayerImplUserSessionHandlerClosure to clientAuthentication.updateAccessToken.
    override val userSessionHandler = UserSessionHandler(
        initialAccessToken = clientAuthentication.currentAccessToken,
        refreshAccessToken = LocalPlayerImplUserSessionHandlerClosure(clientAuthentication),
    )

    // Registered as the DRM session manager provider of each DefaultMediaSourceFactory built
    // below, and its recoverable errors feed recoverableError.
    private val drmFactory = DrmFactory(playerInit, dataSourceFactory, videoService, userSessionHandler)

    // Per-video ads state: Uninitialized at construction and after stopPlayback, NoAdsProvider
    // when a video starts without ads, and AdsProviderReady otherwise. Many flows below derive
    // from it through adsProvider.
    private val adsProviderHolder = MutableStateFlow<AdsProviderInit>(AdsProviderInit.Uninitialized)

    // Shared eagerly so adsProvider.value can be read synchronously by seek conversion,
    // extractPlaybackState, the state dump and stopPlayback.
    private val adsProvider: StateFlow<AdsProvider?> = LocalPlayerImplSpecialInlinedMapClosure(adsProviderHolder)
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    private val adsProviderAdBreaksForSeekHandler: Flow<List<SeekHandlerAdBreak>?> =
        adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure())

    // Starts false and follows StreamTypeHandler's stream info from then on.
    private val skipPlayedAds = LocalPlayerImplSpecialInlinedMapClosure2(streamTypeHandler.streamInfo)
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // The data and live-window lambdas read the player's state at the moment SeekHandler calls
    // them; before a video is loaded, extractSeekHandlerData returns null.
    internal val seekHandler = SeekHandler(
        coroutineScope = coroutineScope,
        seekHandlerPlaybackData = { extractSeekHandlerData() },
        getPositionRelationToLiveWindow = { position, liveWindowStart ->
            getPositionRelationToLiveWindow(
                playheadMs = position,
                streamStartTimeMsEpoch = liveWindowStart,
            )
        },
        skipPlayedAds = skipPlayedAds,
        overrideAdBreaks = adsProviderAdBreaksForSeekHandler,
    )

    // createMediaSourceFactory runs here during construction, so the analytics factory,
    // httpWorkaround, dataSourceFactory, adsProviderFactory and drmFactory must stay declared
    // above this line. Player errors come back through handlePlayerError.
    internal val exoPlayerHandler = ExoPlayerHandler(
        playerConfig = playerConfig,
        clientConfig = clientConfig,
        context = context,
        mediaSourceFactory = createMediaSourceFactory(),
        shouldMatchContentFrameRateAlways = shouldMatchContentFrameRateAlways(context),
        coroutineScope = coroutineScope,
        seekHandler = seekHandler,
        handlePlayerError = { handlePlayerError(it) },
        bandwidthMeter = bandwidthMeter,
        streamTypeHandler = streamTypeHandler,
        metadataIsChannel = LocalPlayerImplSpecialInlinedMapClosure3(video).distinctUntilChanged(),
        metadataIsLive = LocalPlayerImplSpecialInlinedMapClosure4(video).distinctUntilChanged(),
    )

    // While frozen, the paused state stays as it was before freezing
    override val isPaused = exoPlayerHandler.isPaused.combine(isFrozen) { paused, frozen -> paused to frozen }
        .runningFold(exoPlayerHandler.isPaused.value) { previous, (paused, frozen) -> if (frozen) previous else paused }.stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            false,
        )

    override val playbackState = exoPlayerHandler.playbackState

    override val isSeeking = seekHandler.isSeeking

    // Speed requested through setPlaybackSpeed; the second init block combines it with
    // canChangePlaybackSpeed and hands each result to an object given this player.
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

    // Set by handlePlaybackError and handlePlayerError, cleared by each stopPlayback.
    private val _error = MutableStateFlow<PlaybackException?>(null)

    override val error: StateFlow<PlaybackException?> = _error

    override val audioVolume: StateFlow<Float> = exoPlayerHandler.audioVolume

    override val aspectRatio: StateFlow<AspectRatio?> = exoPlayerHandler.aspectRatio

    override val bitrateEstimate: StateFlow<Long?> = exoPlayerHandler.bitrateEstimate

    // Mirrors the handler's frozen playback state, which stopPlayback requests for restarts and
    // live stream switches.
    override val isSwitchingStream: StateFlow<Boolean> = exoPlayerHandler.playbackStateFrozen

    // Example: during a stream switch this is true even before the new stream's first frame;
    // otherwise it needs both a rendered first frame and an ongoing playback state, because &&
    // binds tighter than ||.
    override val isRenderingVideo: StateFlow<Boolean> = exoPlayerHandler.firstFrameRendered.combine3(
        playbackState,
        isSwitchingStream,
        coroutineScope,
        false,
    ) { firstFrameRendered, playbackState, isSwitchingStream ->
        // A frozen frame keeps showing while the stream is switched
        isSwitchingStream || firstFrameRendered && playbackState.isOngoing
    }

    // Starts three collectors that last as long as the player scope; each handler object receives
    // this player.
    init {
        coroutineScope.launch {
            exoPlayerHandler.firstFrameRendered.collectLatest(LocalPlayerImplClosure2x1(this@LocalPlayerImpl))
        }
        coroutineScope.launch {
            // Shared with the collector so it can remember when buffering started
            val bufferingStartMs = AtomicReference<Long?>()
            // collectLatest cancels the handling of one state when the next arrives, but the
            // AtomicReference is created once per launch, so a buffering start time survives
            // across states.
            exoPlayerHandler.playbackState.collectLatest(LocalPlayerImplClosure3x1(bufferingStartMs, this@LocalPlayerImpl))
        }
        // Paused and frozen are merged by the first object, and the second receives every combined
        // value.
        coroutineScope.launch {
            combine(
                isPaused,
                isFrozen,
                LocalPlayerImplClosure4x1(),
            ).collect(LocalPlayerImplClosure4x2(this@LocalPlayerImpl))
        }
    }

    // Whether an initial codec error may still trigger a restart. Each start path sets it from
    // playbackOptions, and the retry callback in handlePlayerError clears it. That restart passes
    // allowRetryCodecInitErrors false, so the retried start keeps the flag off.
    private val canRetryInitialCodecErrors = AtomicBoolean(true)

    // New collectors get the latest action replayed. Emitters never suspend: with one replay slot
    // and one extra slot, a third pending value drops the oldest.
    private val _playbackAction =
        MutableSharedFlow<PlaybackAction>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Public actions merge this player's own, the ExoPlayer handler's and the seek handler's;
    // there is no ordering between the sources.
    override val playbackAction: Flow<PlaybackAction> = merge(
        _playbackAction,
        exoPlayerHandler.playbackAction,
        seekHandler.playbackAction,
    )

    // transformLatest cancels the transform for the previous provider whenever adsProvider emits a
    // new one.
    override val rawAdEvents: Flow<RawAdEvent> = adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure2())

    // Last value emitted by contentDuration, returned unchanged while a seek is in progress.
    private var previousContentDuration: ContentTime? = null

    // Example: a raw duration of 3,600,000 ms with no ads provider yields ContentTime of 3,600,000
    // ms. With a provider, its content-time mapping is used, and a null mapping falls back to the
    // raw value.
    override val contentDuration: StateFlow<ContentTime?> = combine(
        exoPlayerHandler.rawDuration,
        adsProvider,
        isSeeking,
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

    override val streamSwitchAwarePlayheadMs = exoPlayerHandler.streamSwitchAwarePlayheadMs

    override val rawExoplayerPosition = exoPlayerHandler.rawPosition

    // Raw playhead combined with SeekHandler's pending seek; it starts null, and playbackPosition
    // ignores it until it becomes non-null.
    private val rawPositionWithPendingSeek = combine(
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

    // Track list combined with the subtitle size, which is set per video and by
    // selectSubtitleSize.
    override val languageTracks =
        exoPlayerHandler.languageTracks.combine(_subtitleSize, coroutineScope, null, transform = LocalPlayerImplLanguageTracksClosure())

    override val preferredAudioLanguage = exoPlayerHandler.preferredAudioLanguage

    override val preferredSubtitleLanguage = exoPlayerHandler.preferredSubtitleLanguage

    // One instance is shared by the analytics providers and the player-error processing.
    internal val errorFiltering = ErrorFiltering()

    // Eager copy of the raw duration, so the state dump can read it synchronously.
    private val rawDuration = exoPlayerHandler.rawDuration.stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        null,
    )

    // Joins the current ads provider's immunity value with SeekHandler's live ad immunity through
    // a separate combining object. The result feeds canSkipCurrentAd, the resume options and the
    // dump.
    override val adImmunityRemainingMs: StateFlow<Long?> =
        adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure3()).combine(
            seekHandler.liveAdImmunityRemainingMs,
            coroutineScope,
            null,
            transform = LocalPlayerImplAdImmunityRemainingMsClosure2(),
        )

    override val adsProviderType =
        LocalPlayerImplSpecialInlinedMapClosure8(adsProvider).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    // Markers skipped during this video; stopPlayback empties it, so the next video starts with
    // none.
    private val _skippedMarkers = MutableStateFlow<List<SkippableMarker>>(emptyList())

    // A null mapping counts as false.
    override val canSkipAds = LocalPlayerImplSpecialInlinedMapClosure9(video).map { it == true }
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // Starts Uninitialized; SeekHandler's seen tags are applied on top of the holder's ad state.
    override val internalAdState = combine(
        seekHandler.seenAdBreakTags,
        adsProviderHolder.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure4()),
    ) { seenAdBreakTags, adState ->
        // A non-stitched ad break counts as seen once the session handler has seen its tag
        if (adState is InternalAdState.NonStitchedAdBreak) adState.copy(isSeen = adState.isSeen || adState.tag in seenAdBreakTags) else adState
    }.stateIn(coroutineScope, SharingStarted.Eagerly, InternalAdState.Uninitialized)

    // Non-stitched ad during a stream switch, with repeats removed. videoAd falls back to it only
    // when internalAdState yields no ad, because its combining function returns the first non-null
    // value.
    private val streamSwitchingNonStitchedVideoAd = combine(
        seekHandler.streamSwitchingNonStitchedVideoAd,
        streamTypeHandler.streamInfo,
        LocalPlayerImplSpecialInlinedMapClosure10(internalAdState),
        LocalPlayerImplStreamSwitchingNonStitchedVideoAdClosure2(),
    ).distinctUntilChanged().stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * The [VideoAd] that is active.
     */
    override val videoAd: StateFlow<VideoAd?> = combine(
        LocalPlayerImplSpecialInlinedMapClosure11(internalAdState),
        LocalPlayerImplSpecialInlinedMapClosure12(streamSwitchingNonStitchedVideoAd),
        LocalPlayerImplVideoAdClosure3(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    // Stays null until both a raw position and a content duration have been non-null, because
    // filterNotNull drops nulls. adsProvider is an input too, so a provider change maps the
    // position again.
    override val playbackPosition: StateFlow<ContentTime?> = combine(
        rawPositionWithPendingSeek.filterNotNull(),
        contentDuration.filterNotNull(),
        adsProvider,
        LocalPlayerImplPlaybackPositionClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    // Example: ExoPlayer reports live, stream info is available and ended is true, so the result
    // is false; an ended value of null or missing stream info keeps the stream live.
    override val isLive: StateFlow<Boolean> = combine(
        exoPlayerHandler.isLive,
        seekHandler.isLiveStreamInfoAvailable,
        seekHandler.isLiveStreamEnded,
    ) { isLive, isStreamInfoAvailable, isEnded ->
        // A live stream whose stream info says it has ended is no longer live
        isLive == true && !(isStreamInfoAvailable && isEnded == true)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // Example: a live stream 4,000 ms from the edge is at the edge, 6,000 ms is not, and an
    // unknown distance is not.
    override val isAtLiveEdge = combine(
        isLive,
        exoPlayerHandler.distanceFromLiveEdgeMs,
    ) { isLive, distanceFromLiveEdgeMs ->
        isLive && distanceFromLiveEdgeMs != null && distanceFromLiveEdgeMs <= DISTANCE_FROM_LIVE_EDGE_CONSIDERED_LIVE_MS
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // Starts false until both the mapped ad state and isLive have produced values.
    private val canChangePlaybackSpeed = combine(
        LocalPlayerImplSpecialInlinedMapClosure13(internalAdState),
        isLive,
        LocalPlayerImplCanChangePlaybackSpeedClosure2(),
    ).stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        false,
    )

    // The speed collector runs again when either the requested speed or the permission changes;
    // the second collector follows isLive.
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

    // Any change in its five inputs, including the skipped list or the rendering state, evaluates
    // the active marker again.
    override val activeSkippableMarker = combine(
        LocalPlayerImplSpecialInlinedMapClosure14(video),
        playbackPosition,
        _skippedMarkers,
        LocalPlayerImplSpecialInlinedMapClosure15(internalAdState),
        isRenderingVideo,
        LocalPlayerImplActiveSkippableMarkerClosure3(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    // The stream switch type is read from StreamTypeHandler's current value whenever video, pause
    // state or playhead emit; it is not an input of its own.
    private val canSeekLiveStream: Flow<Boolean> = combine(
        video,
        isPaused,
        streamSwitchAwarePlayheadMs,
    ) { video, isPaused, playheadMs ->
        canSeekLiveStream(
            video?.videoPlayback?.ssaiStreamInfo,
            isPaused,
            streamTypeHandler.streamInfo.value.streamSwitchType,
            playheadMs,
        )
    }

    // Example: an ongoing ad without immunity or skip rights blocks seeking; with no ad and no
    // non-stitched switching ad, seeking is allowed. && binds before ||.
    private val canSkipCurrentAd: Flow<Boolean> = combine(
        canSkipAds,
        LocalPlayerImplSpecialInlinedMapClosure16(adImmunityRemainingMs),
        LocalPlayerImplSpecialInlinedMapClosure17(internalAdState),
        streamSwitchingNonStitchedVideoAd,
    ) { canSkipAds, hasAdImmunity, isAdOngoing, nonStitchedAd ->
        canSkipAds || hasAdImmunity || !isAdOngoing && nonStitchedAd == null
    }

    // Seeking needs all three: the video allows it, the live stream position allows it, and the
    // current ad can be skipped.
    override val canSeek: StateFlow<Boolean> = combine(
        LocalPlayerImplSpecialInlinedMapClosure18(video),
        canSeekLiveStream,
        canSkipCurrentAd,
    ) { canSeekVideo, canSeekLiveStream, canSkipCurrentAd ->
        canSeekVideo && canSeekLiveStream && canSkipCurrentAd
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // A null video or mapping counts as false.
    override val canPause: StateFlow<Boolean> =
        LocalPlayerImplSpecialInlinedMapClosure19(video).map { it == true }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // Null until a video maps to a value; PauseAds receives this flow.
    private val canShowPauseAds: StateFlow<Boolean?> =
        LocalPlayerImplSpecialInlinedMapClosure20(video).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    // An unknown ended flag of null counts as not ended.
    override val canSeekToLive: StateFlow<Boolean> = combine(
        video,
        seekHandler.isLiveStreamEnded,
        isLive,
    ) { video, isLiveStreamEnded, isLive ->
        video != null && isLive && isLiveStreamEnded != true
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // Besides being able to seek to live, start-over needs either a start-over manifest or a
    // stitched live video.
    override val canStartLiveFromBeginning: StateFlow<Boolean> = combine(
        canSeekToLive,
        video,
    ) { canSeekToLive, video ->
        canSeekToLive && (video?.videoPlayback?.startOverManifestUrl != null || video?.isStitchedLive == true)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    override val playbackRealTimeMsEpoch: StateFlow<Long?> =
        exoPlayerHandler.playbackRealTimeMsEpoch

    // Stays END_CREDITS_NOT_STARTED during ads, for live or non-default videos, without a
    // position, and when no credits position can be derived.
    override val endCreditsState: StateFlow<EndCreditsState> = playbackPosition.combine5(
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
        // isEnded is checked first, so an ended video reports ENDED even past the credits point.
        // Example: duration 2,700,000 ms, no stored credits position and a default offset of
        // 30,000 ms put the credits at 2,670,000 ms, so position 2,680,000 ms reports STARTED.
        when {
            isEnded -> EndCreditsState.END_CREDITS_ENDED
            playbackPosition.value.isLargerThanOrEquals(endCreditsPosition) -> EndCreditsState.END_CREDITS_STARTED
            else -> EndCreditsState.END_CREDITS_NOT_STARTED
        }
    }

    // Recoverable errors from the current ads provider, merged with DRM recoverable errors.
    override val recoverableError: Flow<PlaybackException> = merge(
        adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure5()),
        drmFactory.recoverableError,
    )

    private val upcomingAdsProviderAdBreaks: Flow<List<InternalAdBreakMarker>> =
        adsProvider.transformLatest(LocalPlayerImplSpecialInlinedFlatMapLatestClosure6())

    // The combining function prefers SeekHandler's live ad breaks when that list is non-empty, and
    // converts raw start times to content time through the ads provider.
    override val upcomingAdBreaks = combine(
        upcomingAdsProviderAdBreaks,
        seekHandler.upcomingLiveAdBreaks,
        adsProvider,
        LocalPlayerImplUpcomingAdBreaksClosure(),
    ).stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    // Can only be reassigned inside this class; stopPlayback calls release on it at every stop.
    internal var pauseAds = PauseAds(
        coroutineScope = coroutineScope,
        canShowPauseAds = canShowPauseAds,
        isPaused = isPaused,
        adsProvider = adsProvider,
        hasOngoingAd = LocalPlayerImplSpecialInlinedMapClosure21(videoAd),
        playbackIsOngoing = LocalPlayerImplSpecialInlinedMapClosure22(playbackState),
        isPip = isPip,
    )
        private set

    override val pauseAd = pauseAds.pauseAd

    // Null for live streams, so the end-credits fallback in activeDisclaimerMarker only applies to
    // VOD.
    private val vodDuration: Flow<ContentTime?> = contentDuration.combine(
        isLive,
        LocalPlayerImplVodDurationClosure(),
    )

    // Content counts as rendering only when video renders and neither a video ad nor a pause ad is
    // shown.
    private val isRenderingContent: Flow<Boolean> = combine(
        isRenderingVideo,
        videoAd,
        pauseAd,
    ) { isRenderingVideo, videoAd, pauseAd ->
        isRenderingVideo && videoAd == null && pauseAd == null
    }

    // True inside three windows, each as long as productPlacementDuration, for product-placement
    // videos while content renders; all bounds are exclusive. With 10 s these are 0 to 10 s
    // (excluding 0), the 10 s before the end-credits point, and the 10 s after each ad break ends.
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
            // A missing or non-product-placement rating, a missing position, or an ad or pause ad
            // on screen all give false.
            if (contentRating == null || !contentRating.isProductPlacement || playbackPosition == null || !isRenderingContent) {
                return@combine false
            }
            // Without a configured duration the marker is never active.
            val productPlacementDuration = playerConfig.playerSettings.productPlacementDuration
                ?: return@combine false
            // Example: with a 10 s window, position 5 s lies inside the start window.
            val position = playbackPosition.value
            // At the start of the content
            if (position > 0.toDuration(DurationUnit.MILLISECONDS) && position < productPlacementDuration) {
                return@combine true
            }
            // Same end-credits fallback as endCreditsState, but based on vodDuration, so live
            // streams have no end window.
            val endCreditsPosition = videoPlayback.endCreditsPosition
                ?: vodDuration?.minus(
                    playerConfig.playerSettings.defaultEndCreditsPositionFromEndMs.toDuration(DurationUnit.MILLISECONDS),
                )
            // Just before the end credits
            if (endCreditsPosition != null &&
                position > endCreditsPosition.value - productPlacementDuration &&
                position < endCreditsPosition.value
            ) {
                return@combine true
            }
            // Just after an ad break
            upcomingAdBreaks.any { marker ->
                val adBreakEnd = marker.startTime.value +
                    (marker.duration?.value ?: 0.toDuration(DurationUnit.MILLISECONDS))
                // A break starting at 600 s and lasting 60 s ends at 660 s, so positions between
                // 660 s and 670 s match with a 10 s window; a missing duration counts as zero.
                position > adBreakEnd && position < adBreakEnd + productPlacementDuration
            }
        },
    ).stateIn(coroutineScope, SharingStarted.Eagerly, null)

    // Built from the player, its lifecycle and scope; destroy releases it explicitly.
    private val deviceStateManagers = DeviceStateManagers(this, lifecycle, coroutineScope, context)

    // NoPreload, Preloading or Preloaded for one asset id; stopPlayback resets it to NoPreload.
    override val preloadState = MutableStateFlow<PreloadState>(PreloadState.NoPreload)

    // Seek requests raised by SeekHandler go to an object holding this player, for as long as the
    // player scope lives.
    init {
        coroutineScope.launch {
            seekHandler.requestedSeek.collect(LocalPlayerImplClosure7x1(this@LocalPlayerImpl))
        }
    }

    override var isCasting: Boolean = false
        private set

    // Set at the end of destroy; it makes later destroy and stopPlayback calls return at once.
    override var isDestroyed = false

    // In offline mode with a DownloadManager, offline tracking starts and the manager's factory is
    // used. Otherwise content reads through the analytics data source or dataSourceFactory,
    // optionally with a caching variant.
    private fun createMediaSourceFactory(): MediaSource.Factory =
        if (clientConfig.playerMode == PlayerMode.OFFLINE && downloadManager != null) {
            analyticsProviderFactory.initializeOfflineTracking()
            downloadManager.getMediaSourceFactory()
        } else {
            // Analytics may return null, in which case the shared dataSourceFactory is used.
            val videoDataSourceFactory =
                analyticsProviderFactory.createDataSourceFactory(
                    httpWorkaround.getOkHttpClient(playerInit.userAgentVersionData),
                ) ?: dataSourceFactory

            Timber.d("Using video cache: ${playerConfig.playerSettings.enableCache}")
            // Null when caching is disabled or the cache yields no data source factory.
            val cacheVideoDataSourceFactory =
                if (playerConfig.playerSettings.enableCache) {
                    VideoCache(context, videoDataSourceFactory)
                } else {
                    null
                }?.cacheDataSourceFactory?.let {
                    createMediaSourceFactory(videoDataSourceFactory = it)
                }

            val mediaSourceFactory =
                createMediaSourceFactory(videoDataSourceFactory = videoDataSourceFactory)

            // Without a cache, the plain factory is used directly.
            cacheVideoDataSourceFactory?.let {
                // Both factories come from the same upstream data source; one reads through the
                // cache and the other does not.
                ConditionalCachingMediaSourceFactory(
                    defaultMediaSourceFactory = mediaSourceFactory,
                    cachingMediaSourceFactory = it,
                )
            } ?: mediaSourceFactory
        }

    // Each factory gets local ad insertion from adsProviderFactory's ads loader provider, with an
    // ad view provider that returns null, and DRM sessions from drmFactory.
    private fun createMediaSourceFactory(videoDataSourceFactory: DataSource.Factory): MediaSource.Factory =
        DefaultMediaSourceFactory(videoDataSourceFactory)
            .setLocalAdInsertionComponents(adsProviderFactory.adsLoaderProvider, { null })
            .setDrmSessionManagerProvider(drmFactory)

    override val currentPlaybackPositionMs: Long?
        get() = exoPlayerHandler.getCurrentPlayheadMs()

    // Paired with startCalledTimestampMs for the dump's start-to-first-frame entry; both start
    // paths reset this one to null.
    var firstFrameRenderedTimestampMs: Long? = null

    private var startCalledTimestampMs: Long? = null

    // Example: a marker starting at 60 s and lasting 30 s is added to the skipped list, and
    // playback seeks to 90 s. Without an active marker nothing happens.
    override fun skipActiveMarker() {
        activeSkippableMarker.value?.let { marker ->
            _skippedMarkers.update { skippedMarkers -> skippedMarkers + marker }
            seek(marker.startTime.value + marker.duration.value)
        }
    }

    override val currentLiveDurationMs: Long?
        get() = exoPlayerHandler.getCurrentLiveDurationMs()

    // Ads-provider entries come first and are overwritten by player entries with the same key,
    // because the player list is turned into a map and added afterwards.
    override val stateDumpForLogging: Map<String, String>
        get() {
        // Off the main thread the handler is treated as null: an error is logged, and entries that
        // need ExoPlayer either drop out or print null.
        val exoPlayer =
            if (Looper.getMainLooper().isCurrentThread) exoPlayerHandler else run {
                Timber.e("LocalPlayerImpl stateDumpForLogging: Accessing ExoPlayer requires main-thread")
                null
            }
        val ongoingAd = internalAdState.value.ongoingAdOrNull()
        // Falls back to the stream info URL when no manifest URL is available; only its first 100
        // characters are printed.
        val streamUrl = exoPlayer?.getCurrentManifestUrl() ?: streamTypeHandler.streamInfo.value.url
        val dumpFromAdsProvider = adsProvider.value?.adsProviderStateDumpForLogging.orEmpty()

        return dumpFromAdsProvider + listOfNotNull(
            firstFrameRenderedTimestampMs?.let { firstMs ->
                startCalledTimestampMs?.let { startMs ->
                    "start to first frame" to "${firstMs - startMs} ms"
                }
            },
            "bufferings" to bufferings.joinToString(", ") { it.formatTime() },
            "state" to playbackState.value.toString(),
            if (streamTypeHandler.hasStreamSwitchType) {
                exoPlayer?.rawPosition?.value?.let { position ->
                    "position raw" to "${position}"
                }
            } else {
                exoPlayer?.rawPosition?.value?.let { position ->
                    "position raw" to "$position / ${rawDuration.value}"
                }
            },
            if (streamTypeHandler.hasStreamSwitchType) {
                exoPlayer?.streamSwitchAwarePlayheadMs?.value?.let { timeMs ->
                    "position combined for streamSwitch" to "${timeMs.milliseconds} / ${rawDuration.value}"
                }
            } else {
                null
            },
            playbackPosition.value?.let { position ->
                "position content" to "${position.value} / ${contentDuration.value?.value}"
            },
            playbackEpoch.value.stateDumpFormat()?.let { "Time" to it },
            "asset" to "id: ${video.value?.videoPlayback?.video?.assetId}, name: ${
                video.value?.videoPlayback?.video?.seriesTitle
                    ?: video.value?.videoPlayback?.video?.title
            }",
            "streamUrl" to (streamUrl?.take(100) ?: "none"),
            "stream" to "type: ${streamTypeHandler.streamInfo.value.type}, protocol: ${video.value?.videoPlayback?.streamType}, isDRM: ${video.value?.videoPlayback?.castlabsLicense != null}",
            "live state" to "isLive: ${isLive.value}, isLiveEdge: ${isAtLiveEdge.value}",
            "canSeek" to canSeek.value.toString(),
            streamTypeHandler.streamInfo.value.streamSwitchType?.let {
                "stream switch type" to when (it) {
                    StreamSwitchType.START -> "start over"
                    StreamSwitchType.LIVE -> "live"
                    StreamSwitchType.ORIGIN -> "origin"
                }
            },
            "streamIpAddress" to
            (
                streamUrl?.let { url ->
                    httpWorkaround.getLastLookupResult(
                        url,
                        playerInit.userAgentVersionData,
                    )?.toIpAddressListString
                } ?: "none"
            ),
            "frames" to "rate: ${exoPlayer?.playbackFormat?.value?.frameRate}, dropped: ${exoPlayer?.droppedFramesCount}",
            "decoders" to "video: ${exoPlayer?.videoDecoderName ?: "n/a"}, audio ${exoPlayer?.audioDecoderName ?: "n/a"}",
            "userTier" to (video.value?.videoPlayback?.userTier?.name ?: "none"),
            "adImmunity" to (adImmunityRemainingMs.value?.let { "${it / 1000} s" } ?: "None"),
            ongoingAd?.ad?.let { ad ->
                "ad" to "${ad.position} | ${ad.title} | ${ad.type.name} | campaignId: ${ad.campaignId} | universalAdId: ${ad.universalAdId} | duration: ${ad.durationMs?.milliseconds}"
            },
            "Pause ad state" to pauseAds.debugState.value,
            exoPlayer?.getCurrentAdUrl()?.let {
                "adUrl" to it
            },
            (adsProvider.value)?.let { provider ->
                ongoingAd?.ad?.csaiBitrateKbps?.takeIf {
                    // The CSAI bitrate entry appears only when the provider's type is CSAI and the
                    // ongoing ad carries a bitrate.
                    provider.type == AdsProviderType.CSAI
                }?.let { bitrate ->
                    "adBitrate (CSAI) " to "$bitrate kbps"
                }
            },
            exoPlayer?.playbackFormat?.value?.bitrateKbps?.let { bitrate ->
                "${if (ongoingAd?.ad == null) "content" else "ad"}Bitrate" to "$bitrate kbps"
            },
            bitrateEstimate.value?.let { bitrate ->
                "bandwidthEstimate bitrate" to "${bitrate / 1_000} kbps"
            },
            "videoCache" to (playerConfig.playerSettings.enableCache && exoPlayer?.getCurrentCustomCacheKey() != "no_cache").toString(),
            "playerMode" to clientConfig.playerMode.name,
            "isDownloaded" to isDownloaded.value.toString(),
        ).toMap()
    }

    // Loads and starts an asset paused and prebuffered ahead of play; a play call made while this
    // runs is replayed at the end.
    override suspend fun preload(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String?,
    ) {
        // A preload of the same asset is ignored. A different preloaded or preloading asset is
        // stopped first, which also resets preloadState.
        when (val currentPreloadState = preloadState.value) {
            PreloadState.NoPreload -> Unit
            is PreloadState.Preloaded, is PreloadState.Preloading -> {
                if (currentPreloadState.assetId == assetId) {
                    Timber.d("Ignoring preload; preload already in progress: $assetId: $currentPreloadState")
                    return
                } else {
                    Timber.d("Different asset is preloading or preloaded - stopping")
                    stopPlayback()
                }
            }
        }
        Timber.d("Preload started: $assetId")
        // Set before start, so startWithValidManifest skips its own stopPlayback and play calls
        // made meanwhile are deferred.
        preloadState.value = PreloadState.Preloading(assetId)
        val videoPlayback = try {
            // Passes true in the slot where startAsset passes the current connectivity state.
            loadVideoPlaybackWithAuthRetry(
                assetId,
                true,
                overrideStreamingProtocol,
                videoService,
                userSessionHandler,
                null,
                playerInit.consentStringProvider,
            )
        } catch (e: Exception) {
            return handleError(assetId, e)
        }
        // Runs through the deprecated start, which may reload the playback when it lacks an
        // original URL.
        start(videoPlayback, playbackOptions.copy(isPrebuffered = true, startPaused = true))
        preloadState.value = PreloadState.Preloaded(assetId)
        Timber.d("Preload done: $assetId")
        // Runs the play call that was deferred during preloading, once, then clears it.
        executeOnPreloaded?.invoke()
        executeOnPreloaded = null
    }

    private var executeOnPreloaded: (() -> Unit)? = null

    // Refuses to run while a preload exists; otherwise it loads the playback and goes straight to
    // startWithValidManifest, skipping the reload check in start.
    override suspend fun startAsset(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String?,
        offlineFallbackData: OfflineFallbackData?,
    ) {
        // Start time for the dump's start-to-first-frame entry; the first-frame time is cleared so
        // it is measured again for this start.
        startCalledTimestampMs = System.currentTimeMillis()
        firstFrameRenderedTimestampMs = null

        val currentPreloadState = preloadState.value
        if (currentPreloadState is PreloadState.Preloaded || currentPreloadState is PreloadState.Preloading) {
            Timber.w("startAsset called with $currentPreloadState - should not use startAsset in combination with preload(), use play() instead")
            return
        }

        val videoPlayback = try {
            loadVideoPlaybackWithAuthRetry(
                assetId,
                context.isConnectedToInternet(),
                overrideStreamingProtocol,
                videoService,
                userSessionHandler,
                offlineFallbackData,
                playerInit.consentStringProvider,
            )
        } catch (e: Exception) {
            return handleError(assetId, e)
        }
        startWithValidManifest(videoPlayback, playbackOptions)
    }

    // Reloads when StreamTypeHandler finds no original URL outside offline mode. The session is
    // refreshed first, and its new access token is used for videoService.load. A failure in either
    // step goes to handleError with the asset id.
    @Deprecated("Use startAsset instead")
    override suspend fun start(videoPlayback: VideoPlayback, playbackOptions: PlaybackOptions) {
        startCalledTimestampMs = System.currentTimeMillis()
        firstFrameRenderedTimestampMs = null

        // Must run before the original URL check, which reads this handler.
        streamTypeHandler.updateFromPlayback(videoPlayback, playbackOptions)

        // Without an original url the playback has to be reloaded, unless the player is offline
        val hasOriginalUrl = streamTypeHandler.originalUrl.isNullOrEmpty().not()
        val hasValidVideoPlayback =
            hasOriginalUrl || clientConfig.playerMode == PlayerMode.OFFLINE
        val newVideoPlayback = if (hasValidVideoPlayback.not()) {
            // Refresh the session, then load the videoPlayback
            try {
                userSessionHandler.refresh()
            } catch (e: Exception) {
                return handleError(videoPlayback.video.assetId, e)
            }
            try {
                val accessToken = userSessionHandler.currentAccessToken?.value
                videoService.load(
                    videoPlayback.video.assetId,
                    accessToken,
                    videoPlayback.overrideStreamingProtocol,
                    playerInit.consentStringProvider,
                )
            } catch (e: Exception) {
                return handleError(videoPlayback.video.assetId, e)
            }
        } else {
            videoPlayback
        }

        startWithValidManifest(newVideoPlayback, playbackOptions)
    }

    // Reasons buildMediaItem can fail; the value is included in the P1005 message.
    private enum class BuildMediaItemError {
        DownloadMissingOfflineModeSpecified,
        DownloadExpiredOfflineModeSpecified,
        PlaybackUrlMissing,
    }

    // Per-video lifecycle created in startWithValidManifest or handlePlaybackError and destroyed
    // by stopPlayback.
    private var currentVideoLifecycleWrapper: DestroyableLifecycleWrapper? = null

    private var currentVideoCoroutineScope: CoroutineScope? = null

    // Set only for prebuffered or preloaded paused starts; the next play runs it once, and
    // stopPlayback clears it.
    private var executeOnFirstPlay: (() -> Unit)? = null

    // Stops the previous playback unless a preload is involved, then sets play or pause and
    // publishes the video. It then creates the per-video analytics and ads providers, builds the
    // MediaItem, and hands it to the handler with an initial seek. Each validation failure calls
    // handleError and returns before the handler receives a MediaItem.
    private suspend fun startWithValidManifest(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
    ) {
        // A live video whose asset id equals the current one is treated as a switch between stream
        // variants of the same broadcast.
        val isLiveStreamSwitch =
            videoPlayback.video.isLive && video.value?.videoPlayback?.video?.assetId == videoPlayback.video.assetId
        // Example: START resumes at 0, LIVE at the current live duration, and ORIGIN at the
        // requested start position; the value reaches the handler through stopPlayback.
        val liveStreamSwitchToPositionMs = if (isLiveStreamSwitch) {
            when (playbackOptions.usedStreamSwitchType) {
                StreamSwitchType.START -> 0L
                StreamSwitchType.LIVE -> exoPlayerHandler.getCurrentLiveDurationMs()
                StreamSwitchType.ORIGIN -> playbackOptions.startPosition.ms
            }
        } else {
            null
        }
        // With a preload in progress or done, the previous playback is not stopped here; preload
        // stops a different asset itself.
        if (preloadState.value == PreloadState.NoPreload) {
            stopPlayback(playbackOptions.isRestart, isLiveStreamSwitch, liveStreamSwitchToPositionMs)
        }

        // A player that is already frozen keeps the new video frozen, even when the options do not
        // ask for it.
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

        // Stored so stopPlayback can destroy it, which also ends the analytics and collectors
        // running in videoScope.
        val lifecycleWrapper = DestroyableLifecycleWrapper(lifecycle)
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

        // For prebuffered, paused starts, the extra analytics providers are only created when play
        // is first called.
        if (playbackOptions.isPrebuffered || preloadState.value is PreloadState.Preloaded) {
            if (playbackOptions.startPaused) {
                // Run when playback is first started
                executeOnFirstPlay = {
                    analyticsProviders = analyticsProviders + analyticsProviderFactory.createExtraAnalyticsProvidersAfterPlay(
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

        // Repeated here because start may have swapped in a reloaded playback.
        streamTypeHandler.updateFromPlayback(videoPlayback, playbackOptions)
        val url = streamTypeHandler.originalUrl
        // Offline mode may lack a URL, because its media item can come from the DownloadManager.
        if (url.isNullOrEmpty() && clientConfig.playerMode != PlayerMode.OFFLINE) {
            handleError(
                assetId = videoPlayback.video.assetId,
                exception =
                    PlaybackException(
                        message = "Manifest URL is empty",
                        category = ErrorCategory.INTEGRATION_ERROR,
                        code = "P1002",
                        metadata = stateDumpForLogging,
                    ),
            )
            return
        }

        if (clientConfig.playerMode == PlayerMode.OFFLINE && downloadManager == null) {
            handleError(
                assetId = videoPlayback.video.assetId,
                exception =
                    PlaybackException(
                        message = "Missing DownloadManager, when playerMode is set to OFFLINE a DownloadManager is needed!",
                        category = ErrorCategory.INTEGRATION_ERROR,
                        code = "P1006",
                        metadata = stateDumpForLogging,
                    ),
            )
            return
        }
        // An error result becomes a P1005 integration error whose message carries the error value.
        val mediaItem = when (val result = buildMediaItem(videoPlayback, playbackOptions, url, mimeType, isLiveStreamSwitch)) {
            is Either.Success -> result.value
            is Either.Error -> {
                handleError(
                    assetId = videoPlayback.video.assetId,
                    exception =
                        PlaybackException(
                            message = "Media item is empty: ${result.value}",
                            category = ErrorCategory.INTEGRATION_ERROR,
                            code = "P1005",
                            metadata = stateDumpForLogging,
                        ),
                )
                return
            }
        }

        // Create AdsProvider
        val isAdARSegmentsActive = clientConfig.playerMode != PlayerMode.OFFLINE && playVideo.videoPlayback.isAdsEnabled

        // Ads are set up only outside offline mode when ads are enabled, and even then they are
        // skipped for an ORIGIN switch of a live video that has an origin URL.
        val adsProvider = if (isAdARSegmentsActive && (
                playbackOptions.usedStreamSwitchType != StreamSwitchType.ORIGIN ||
                    playVideo.videoPlayback.originUrl == null ||
                    !playVideo.videoPlayback.video.isLive
                )
        ) {
            adsProviderFactory.createAdsProvider(
                playVideo = playVideo,
                videoCoroutineScope = videoScope,
            )
        } else {
            null
        }
        // Published before the provider starts, so flows see it; a null provider becomes
        // NoAdsProvider, which differs from Uninitialized.
        adsProviderHolder.value = adsProvider?.let { AdsProviderInit.AdsProviderReady(it) }
            ?: AdsProviderInit.NoAdsProvider

        // The provider may return a changed MediaItem and start position; a PlaybackException from
        // it ends the start through handleError.
        val mediaItemWithPosition = adsProvider?.let {
            try {
                it.start(mediaItem)
            } catch (e: PlaybackException) {
                handleError(
                    assetId = videoPlayback.video.assetId,
                    exception = e,
                )
                return
            }
        }

        // To play a stream that initially uses a different type, we need to update the StreamTypeHandler
        mediaItemWithPosition?.let {
            streamTypeHandler.updateFromMediaItem(it.streamType, it.mediaItem)
        }

        // Audio is selected only when the options name a language; a subtitle selection is made on
        // every start, with whatever code and role the options carry.
        playbackOptions.audioLanguage?.let { audioLanguage ->
            selectAudioLanguage(LanguageTrack(languageCode = audioLanguage))
        }

        selectSubtitleLanguage(
            LanguageTrack(
                languageCode = playbackOptions.subtitleLanguage,
                role = playbackOptions.subtitleRole,
            ),
        )

        // don't create a session handler for video preview
        if (clientConfig.playerMode != PlayerMode.PREVIEW) {
            // The start position is passed as raw time converted by the ads provider, or as null
            // when there is no provider.
            val ssaiStreamInfo = adsProvider?.ssaiStreamInfo
            val adImmunityTimeMs = playerConfig.playerSettings.adImmunityTimeMs

            seekHandler.initSsaiSessionHandler(
                videoPlayback,
                playbackOptions,
                isAdARSegmentsActive,
                isLiveStreamSwitch,
                ssaiStreamInfo,
                adImmunityTimeMs,
                videoService,
                lifecycle,
                streamTypeHandler,
                adsProvider?.getRawTimeFromContentTime(playbackOptions.startPosition),
            )
            // Runs in the per-video scope, so it ends with that video's lifecycle.
            videoScope.launch {
                exoPlayerHandler.rawDuration.collectLatest(
                    LocalPlayerImplStartWithValidManifestClosure5x1(this@LocalPlayerImpl),
                )
            }
        }

        canRetryInitialCodecErrors.set(playbackOptions.allowRetryCodecInitErrors)

        // The provider's item is preferred. The initial seek after startMediaItem also receives
        // the provider's override start position when one is given.
        val configurableMediaItem = mediaItemWithPosition?.mediaItem ?: mediaItem

        // Start the player from this mediaItem
        exoPlayerHandler.startMediaItem(configurableMediaItem, playbackOptions)

        // Seek to the initial start position
        executeSeek(
            playVideo.toInitialSeekResult(
                if (!playbackOptions.startPositionIncludesInstreamAds && adsProvider != null) {
                    // Start positions that exclude in-stream ads are content time and are
                    // converted to raw stream time; otherwise they are used as given.
                    adsProvider.getRawTimeFromContentTime(playbackOptions.startPosition).value.ms
                } else {
                    playbackOptions.startPosition.ms
                },
                mediaItemWithPosition?.overrideStartPositionMs,
            ),
        )
    }

    // Job of the latest duration-based seek; each new seek and stopPlayback cancel it.
    internal var ongoingSeekJob: Job? = null

    // Plays a bare URL without loading asset data. It publishes a URL-based playback, builds a
    // MediaItem with a fixed live configuration, and applies play or pause from the current
    // isPaused value unless frozen.
    private fun startUrlSuspend(url: String, playbackOptions: PlaybackOptions) {
        stopPlayback()
        val videoService: VideoService = videoService
        val videoPlayback = videoService.newUrlVideoPlayback(userSessionHandler.currentAccessToken?.value, url)
        val video = PlayVideo(videoPlayback, playbackOptions)
        _video.value = video

        _subtitleSize.value = playbackOptions.subtitleSize
        // A blank URL throws PlaybackException to the caller of startUrl instead of going through
        // handleError.
        if (url.isBlank()) {
            throw PlaybackException(
                message = "Start URL with an empty URL",
                category = ErrorCategory.INTEGRATION_ERROR,
                code = "P1003",
                metadata = stateDumpForLogging,
            )
        }
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("")
                    .build(),
            )
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(LIVE_MIN_PLAYBACK_SPEED)
                    .setMaxPlaybackSpeed(LIVE_MAX_PLAYBACK_SPEED)
                    .setMinOffsetMs(LIVE_MIN_OFFSET_MS)
                    .setMaxOffsetMs(LIVE_MAX_OFFSET_MS)
                    .build(),
            )
            .build()

        canRetryInitialCodecErrors.set(playbackOptions.allowRetryCodecInitErrors)
        exoPlayerHandler.startMediaItem(mediaItem, playbackOptions)

        if (_isFrozen.value != true) {
            if (isPaused.value) {
                exoPlayerHandler.pause()
            } else {
                exoPlayerHandler.play()
            }
        }
        // The initial seek uses the start position from the options as given, with no ad
        // conversion.
        executeSeek(video.toInitialSeekResult(video.playbackOptions.startPosition.ms))
    }

    override fun startUrl(url: String, playbackOptions: PlaybackOptions) {
        startUrlSuspend(url, playbackOptions)
    }

    // Applies a SeekResult. Plain seeks move the ExoPlayer playhead; Live, StartOver and Origin
    // may instead restart on another stream variant with isLiveStreamSwitch set, so the video is
    // kept.
    internal fun executeSeek(seek: SeekResult) {
        val videoPlayback = _video.value?.videoPlayback
        val hasStartover = videoPlayback?.startOverManifestUrl != null
        val streamInfo = streamTypeHandler.streamInfo.value
        val streamSwitchType = streamInfo.streamSwitchType
        val isPrismLive = streamTypeHandler.isPrismLive
        when (seek) {
            SeekResult.DefaultPosition -> exoPlayerHandler.seekToDefaultPosition()
            is SeekResult.ToPosition -> {
                exoPlayerHandler.seekTo(seek.playhead.value.ms)
            }

            is SeekResult.Live -> {
                // On Prism live, or when already on the LIVE variant, this seeks to ExoPlayer's
                // default position; otherwise it restarts on the live stream.
                when {
                    isPrismLive -> exoPlayerHandler.seekToDefaultPosition()
                    streamSwitchType == StreamSwitchType.LIVE -> exoPlayerHandler.seekToDefaultPosition()
                    else -> restart(isLiveStreamSwitch = true) { it.getLiveStream() }
                }
            }

            is SeekResult.StartOver -> {
                // Without Prism live or a start-over manifest, start over becomes an origin seek
                // with no playhead.
                when {
                    isPrismLive -> exoPlayerHandler.seekTo(0L)
                    hasStartover -> restart(isLiveStreamSwitch = true) { it.getStartover() }
                    else -> executeSeek(SeekResult.Origin(null, false))
                }
            }

            is SeekResult.Origin -> {
                when {
                    isPrismLive -> error("Should never end up in origin when using Prism Live")
                    streamSwitchType == StreamSwitchType.ORIGIN || streamSwitchType == null -> {
                        // Without a playhead, the provider's raw time for content position 1 ms is
                        // used, or 0 when there is no provider.
                        val playhead = seek.playhead?.value?.ms ?: adsProvider.value?.getRawTimeFromContentTime(ContentTime(1L.milliseconds))?.value?.ms ?: 0L
                        exoPlayerHandler.seekTo(playhead)
                    }
                    else -> restart(isLiveStreamSwitch = true) {
                        // From another variant, this restarts onto the origin stream at the
                        // playhead, or 0 when there is none.
                        it.getOriginStream(seek.playhead?.value?.ms ?: 0L, true, seek.startAtLiveEdge)
                    }
                }
            }
        }
    }

    override fun getPositionRelationToLiveWindow(playheadMs: Long, streamStartTimeMsEpoch: Long): WindowComparisonResult? {
        return exoPlayerHandler.getPositionRelationToLiveWindow(playheadMs, streamStartTimeMsEpoch)
    }

    // A public restart keeps codec-init retries allowed.
    override fun restart(positionMs: Long?) {
        restart(positionMs, true)
    }

    // With a position, the options are moved there through getStartedAt; without one they stay as
    // they are. The retry flag is then set on the result either way.
    private fun restart(playbackPosition: Long?, allowRetryCodecInitErrors: Boolean, delayedByMs: Long? = null) {
        this.restart(delayedByMs) {
            val options = it.let { playbackOptions ->
                playbackPosition?.let { position ->
                    playbackOptions.getStartedAt(position, true)
                } ?: playbackOptions
            }.copy(
                allowRetryCodecInitErrors = allowRetryCodecInitErrors,
            )
            options
        }
    }

    // Restarts the current video from its latest playback state, with options adjusted by the modifier
    private fun restart(
        delayedByMs: Long? = null,
        isLiveStreamSwitch: Boolean = false,
        playbackOptionsModifier: (PlaybackOptions) -> PlaybackOptions,
    ) {
        // Nothing happens without a current video. The resume state is preferred so position,
        // languages and ad state carry over. Playback is then stopped while keeping the video, and
        // started again in the background on the player scope, optionally after a delay.
        val video = this.video.value ?: return
        val playbackState = extractPlaybackState()
        val videoPlayback = playbackState?.videoPlayback ?: video.videoPlayback
        val playbackOptions = playbackState?.playbackOptions ?: video.playbackOptions
        stopPlayback(isRestart = true, isLiveStreamSwitch = isLiveStreamSwitch)
        startInBackground(
            videoPlayback = videoPlayback,
            playbackOptions = playbackOptionsModifier(playbackOptions),
            coroutineScope = coroutineScope,
            delayedByMs = delayedByMs,
        )
    }

    // Records an error reported from outside and forwards it to analytics; the cause walk stops at
    // the first null, so the loop ends.
    override fun handlePlaybackError(exception: PlaybackException) {
        // Walk the cause chain, unwrapping ExoPlayer errors, to find the underlying load error
        val loadErrorDetails: VideoLoadErrorDetails? =
            generateSequence<Throwable>(exception) {
                when (it) {
                    is ExoPlaybackException -> when (it.type) {
                        ExoPlaybackException.TYPE_SOURCE -> it.sourceException
                        ExoPlaybackException.TYPE_RENDERER -> it.rendererException
                        ExoPlaybackException.TYPE_UNEXPECTED -> it.unexpectedException
                        else -> null
                    }
                    else -> it.cause
                }
            }.filterIsInstance<VideoLoadException>().firstOrNull()?.details

        var isLastErrorProvider = true
        // Example: an error occurs before any video has created analytics providers and is not a
        // STREAM_NOT_STARTED load error. A fresh per-video lifecycle with init-error providers is
        // then created, and they are told they are the last error provider.
        if (loadErrorDetails?.category == ErrorCategory.STREAM_NOT_STARTED || analyticsProviders.isNotEmpty()) {
            isLastErrorProvider = false
        } else {
            currentVideoLifecycleWrapper?.destroy()
            val (videoLifecycle, videoScope) = DestroyableLifecycleWrapper(lifecycle)
                .also { currentVideoLifecycleWrapper = it }
                .lifecycle.let { it to it.coroutineScope }
            currentVideoCoroutineScope = videoScope
            analyticsProviders = analyticsProviderFactory.createInitErrorAnalyticsProviders(videoLifecycle, videoScope, errorFiltering, loadErrorDetails)
        }

        exoPlayerHandler.onErrorOccurred()
        _error.value = exception
        analyticsProviders.forEach {
            it.handleExternalError(exception, isLastErrorProvider)
        }
    }

    override fun stopPlayback() {
        stopPlayback(isRestart = false)
    }

    // Tears down per-video state. For restarts and live switches the video and language tracks are
    // kept and the playback state frozen; otherwise the video is cleared.
    private fun stopPlayback(isRestart: Boolean, isLiveStreamSwitch: Boolean = false, liveStreamSwitchToPositionMs: Long? = null) {
        if (isDestroyed) return
        // Position and duration are captured before teardown, so analytics destroy still receives
        // them.
        val timeSpent = playbackPosition.value
        val contentDuration = contentDuration.value
        val shouldKeepResources = isRestart || isLiveStreamSwitch
        ongoingSeekJob?.cancel()
        seekHandler.stopPlayback(shouldKeepResources)
        pauseAds.release()
        _skippedMarkers.value = emptyList()
        if (!shouldKeepResources) {
            _video.value = null
        }
        _error.value = null
        currentVideoCoroutineScope = null
        currentVideoLifecycleWrapper?.destroy()
        currentVideoLifecycleWrapper = null
        // Analytics are destroyed before the ads provider and the handler stop.
        analyticsProviders.forEach {
            it.destroy(isRestart = shouldKeepResources, timeSpent = timeSpent, totalDuration = contentDuration)
        }
        analyticsProviders = emptyList()
        adsProvider.value?.destroy()
        adsProviderHolder.value = AdsProviderInit.Uninitialized
        exoPlayerHandler.stopPlayback(clearLanguageTracks = !shouldKeepResources, liveStreamSwitchToPositionMs = liveStreamSwitchToPositionMs, freezePlaybackState = shouldKeepResources)
        adsProviderFactory.clear()
        executeOnFirstPlay = null
        executeOnPreloaded = null
        // Clearing the pending callbacks and the preload state lets a later play run immediately.
        preloadState.value = PreloadState.NoPreload
    }

    // Returns the current video with options that resume at the present position; without a
    // playhead the video comes back unchanged, and without a video the result is null.
    override fun extractPlaybackState(): PlayVideo? {
        val video = _video.value ?: return null
        val positionMs = exoPlayerHandler.getCurrentPlayheadMs() ?: return video

        // The raw playhead becomes content time through the ads provider when there is one.
        val positionContentTime = adsProvider.value
            ?.getContentTimeFromRawTime(RawTime(positionMs.milliseconds))
            ?: ContentTime(positionMs.milliseconds)

        // The seekable duration is kept only while seeking is allowed.
        val durationContentTime = contentDuration.value?.takeIf {
            canSeek.value == true
        }

        val (preferredAudioLanguage, preferredSubtitleLanguage) = getSelectedLanguages()

        // Example: a START session at 90,000 ms of content with a stream info URL and SSAI info
        // resumes as ORIGIN; at 45,000 ms it stays START.
        val streamSwitchType =
            // A START session past its first minute with SSAI stream info is resumed as ORIGIN
            if (video.playbackOptions.usedStreamSwitchType == StreamSwitchType.START &&
                positionContentTime.ms > STREAM_START_THRESHOLD_MS &&
                video.videoPlayback.streamInfoUrl != null &&
                video.videoPlayback.ssaiStreamInfo != null
            ) {
                StreamSwitchType.ORIGIN
            } else {
                video.playbackOptions.usedStreamSwitchType
            }

        // Ads already played are carried into the resume options.
        val playedAds = adsProvider.value?.playedAds ?: emptySet()

        return video.copy(
            videoPlayback = video.videoPlayback.copy(
                adBreaks = upcomingAdBreaks.value,
                seekableDurationMs = durationContentTime,
            ),
            playbackOptions = video.playbackOptions.getResumePlaybackState(
                contentPosition = positionContentTime,
                usedStreamSwitchType = streamSwitchType,
                paused = isPaused.value,
                audioLanguage = preferredAudioLanguage?.languageCode,
                subtitleLanguage = preferredSubtitleLanguage?.languageCode,
                subtitleRole = preferredSubtitleLanguage?.role ?: LanguageRole.DEFAULT,
                subtitleSize = _subtitleSize.value ?: video.playbackOptions.subtitleSize,
                remainingAdImmunityMs = adImmunityRemainingMs.value,
                alreadyPlayedAds = playedAds,
            ),
        )
    }

    // Tears down in this order: seek handler, player lifecycle wrapper, stopPlayback, device
    // managers, handler and analytics factory. isDestroyed is set last because stopPlayback
    // returns early once it is true.
    override fun destroy() {
        if (isDestroyed) return

        seekHandler.destroy()
        lifecycleWrapper.destroy()
        stopPlayback()
        deviceStateManagers.destroy()
        exoPlayerHandler.destroy()
        analyticsProviderFactory.destroy()
        isDestroyed = true
    }

    // The checks run in order: an expired download in offline mode, then any saved non-live
    // download (used in every mode), then a missing download in offline mode, then a missing URL.
    // Only after these is a network item built, with DRM applied.
    private fun buildMediaItem(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
        url: String?,
        mimeType: String?,
        isLiveStreamSwitch: Boolean,
    ): Either<MediaItem, BuildMediaItemError> {
        if (
            clientConfig.playerMode == PlayerMode.OFFLINE &&
            downloadManager?.isExpired(videoPlayback.video.assetId) == true
        ) {
            Timber.e("Offline media item for assetId=${videoPlayback.video.assetId} is expired, did you mean to use NORMAL mode?")
            return Either.Error(BuildMediaItemError.DownloadExpiredOfflineModeSpecified)
        }

        // Live videos never use downloads.
        val savedMediaItem = if (videoPlayback.video.isLive) {
            null
        } else {
            downloadManager?.getMediaItem(videoPlayback.video.assetId)
        }

        if (savedMediaItem != null) {
            Timber.d("Using offline media item for assetId=${videoPlayback.video.assetId}")
            isDownloaded.value = true
            return Either.Success(savedMediaItem)
        }

        isDownloaded.value = false

        if (clientConfig.playerMode == PlayerMode.OFFLINE) {
            Timber.e("No offline media item found for assetId=${videoPlayback.video.assetId} in OFFLINE mode, did you mean to use NORMAL mode?")
            return Either.Error(BuildMediaItemError.DownloadMissingOfflineModeSpecified)
        }

        if (url == null) {
            Timber.e("URL is missing - null url only allowed for downloaded content")
            return Either.Error(BuildMediaItemError.PlaybackUrlMissing)
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(url)
            .setMimeType(mimeType)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(videoPlayback.video.title)
                    .build(),
            )
        // Live or SSAI playbacks get the "no_cache" key.
        if (!videoPlayback.canCache) {
            mediaItemBuilder.setCustomCacheKey("no_cache")
        }

        var mediaItem = mediaItemBuilder.build()
        // The DRM factory returns the item used from here on; live switches are passed through to
        // it.
        mediaItem = drmFactory.startVideo(videoPlayback, playbackOptions, mediaItem, isLiveStreamSwitch)

        return Either.Success(mediaItem)
    }

    // The click is forwarded only when the ongoing ad's click-through URI equals the given one;
    // otherwise an error is logged.
    override fun handleAdClick(clickThroughUri: Uri) {
        val ongoingAd = internalAdState.value.ongoingAdOrNull()
            ?.takeIf {
                it.ad.clickThroughUri == clickThroughUri
            }
        if (ongoingAd == null) {
            Timber.e("Failed to handle ad click: could not find matching ongoing ad for clickThroughUri=$clickThroughUri")
        } else {
            handleAdEvent(AdEvent(AdEventType.CLICK, ongoingAd.ad))
        }
    }

    private fun handleAdEvent(adEvent: AdEvent) {
        adsProvider.value?.handleAdEvent(adEvent)
    }

    // Updates the PiP flag, which PauseAds observes, then sends PipStart or PipStop to every
    // analytics provider of the current video.
    override fun handlePipChanged(isPip: Boolean) {
        _isPip.value = isPip
        handleCustomEvent(
            if (isPip) {
                CustomAnalyticsEvent.PipStart
            } else {
                CustomAnalyticsEvent.PipStop
            },
        )
    }

    private fun handleCustomEvent(customEvent: CustomAnalyticsEvent) {
        analyticsProviders.forEach {
            it.handleCustomEvent(customEvent)
        }
    }

    // Processing may return null, and then no error state is set. The retry lambda disables
    // codec-init retries and restarts at the given position without retries, possibly after a
    // delay.
    private fun handlePlayerError(error: androidx.media3.common.PlaybackException) {
        val updatedError = getProcessedPlayerError(
            error = error,
            errorFiltering = errorFiltering,
            localPlayer = this,
            coroutineScope = coroutineScope,
            canRetryInitialCodecErrors = canRetryInitialCodecErrors.get(),
            firstFrameRendered = exoPlayerHandler.firstFrameRendered.value,
            canRetryDrmException = drmFactory.getCanRetryDrmException(),
            adsProviderType = adsProvider.value?.type,
            isDuringAdBreak = internalAdState.value.ongoingAdOrNull() != null,
            context = context,
        ) { positionMs, delayedByMs ->
            canRetryInitialCodecErrors.set(false)
            restart(positionMs, false, delayedByMs)
        } ?: return

        exoPlayerHandler.onErrorOccurred()

        _error.value = updatedError
    }

    // While preloading, the request is stored and replayed once the preload finishes. The first
    // play after a prebuffered paused start also creates the deferred analytics providers.
    override fun play() {
        if (preloadState.value is PreloadState.Preloading) {
            // Play once the preload is done
            executeOnPreloaded = { play() }
            return
        }
        executeOnFirstPlay?.invoke()
        executeOnFirstPlay = null
        exoPlayerHandler.play()
    }

    // With updatePausedState false, ExoPlayer is paused directly instead of through the handler's
    // pause; freeze and frozen starts use this path.
    override fun pause(updatePausedState: Boolean) {
        if (updatePausedState) {
            exoPlayerHandler.pause()
        } else {
            exoPlayerHandler.exoPlayer.pause()
        }
    }

    override fun freeze() {
        _isFrozen.value = true
        pause(updatePausedState = false)
    }

    // Resumes only if the player was not paused; isPaused kept its pre-freeze value while frozen.
    override fun unfreeze() {
        _isFrozen.value = false
        if (!isPaused.value) {
            exoPlayerHandler.play()
        }
    }

    // Converts content time to raw time through the ads provider, cancels the previous seek job,
    // and runs the seek handler's decision in a new job that may apply a delay.
    override fun seek(position: Duration, delayBeforeSeekingMs: Long?) {
        val playheadMs = adsProvider.value?.getRawTimeFromContentTime(ContentTime(position))?.value?.ms ?: position.ms
        ongoingSeekJob?.cancel()
        ongoingSeekJob = coroutineScope.launch {
            executeSeek(seekHandler.handleSeek(playheadMs, delayBeforeSeekingMs))
        }
    }

    // Handled synchronously; a pending delayed seek is still cancelled.
    override fun seek(seekPoint: SeekPoint) {
        ongoingSeekJob?.cancel()
        executeSeek(seekHandler.handleSeek(seekPoint))
    }

    // Ignored when the handler cannot map the instant to a stream position.
    override fun seekToLiveTime(time: Instant) {
        exoPlayerHandler.getStreamTimeFrom(time)?.let { executeSeek(SeekResult.ToPosition(it)) }
    }

    override fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
    }

    override fun setAudioVolume(volume: Float) {
        exoPlayerHandler.setAudioVolume(volume)
    }

    override fun selectAudioLanguage(languageTrack: LanguageTrack) {
        exoPlayerHandler.selectAudioLanguage(languageTrack, isFallback = false)
    }

    override fun selectSubtitleLanguage(languageTrack: LanguageTrack) {
        exoPlayerHandler.selectSubtitleLanguage(languageTrack, isFallback = false)
    }

    // Only updates the state; languageTracks picks the new size up.
    override fun selectSubtitleSize(subtitleSize: SubtitleSize) {
        _subtitleSize.value = subtitleSize
    }

    override fun getPositionInCurrentPeriodMs(playbackPosition: Duration): Long =
        exoPlayerHandler.getPositionInCurrentPeriod(playbackPosition.inWholeMilliseconds)

    // Null without a current video; otherwise a snapshot of current values for SeekHandler.
    private fun extractSeekHandlerData(): SeekHandlerPlaybackData? {
        val videoPlayback = _video.value?.videoPlayback ?: return null
        return SeekHandlerPlaybackData(
            sessionId = videoPlayback.sessionId,
            assetId = videoPlayback.video.assetId,
            contentDurationMs = contentDuration.value?.ms,
            playheadMs = exoPlayerHandler.playheadMs.value,
            positionEpoch = playbackEpoch.value.position?.toEpochMilliseconds()?.milliseconds,
            canSkipAds = canSkipAds.value,
        )
    }

    override fun requestClosePlayer() {
        exoPlayerHandler.requestClosePlayer()
    }

    // Playhead in milliseconds or null, plus whether the seek is delayed, which defaults to false.
    data class PendingSeek(val playheadMs: Long?, val isDelayed: Boolean = false)

    // The three states let consumers tell a stopped player (Uninitialized) apart from a video
    // without ads (NoAdsProvider).
    internal sealed class AdsProviderInit {
        object Uninitialized : AdsProviderInit()
        object NoAdsProvider : AdsProviderInit()
        data class AdsProviderReady(val adsProvider: AdsProvider) : AdsProviderInit()
    }

    private fun getSelectedLanguages(): Pair<LanguageTrack?, LanguageTrack?> =
        preferredAudioLanguage.value to preferredSubtitleLanguage.value
}
