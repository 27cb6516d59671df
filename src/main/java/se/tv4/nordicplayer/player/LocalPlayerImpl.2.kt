package se.tv4.nordicplayer.player

import android.app.Application
import android.content.Context
import androidx.annotation.OptIn
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderFactory
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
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
import se.tv4.nordicplayer.state.DisclaimerMarker
import se.tv4.nordicplayer.state.EndCreditsState
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.DeviceId
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SkippableMarker

@Suppress("OPT_IN_USAGE")
internal class LocalPlayerImpl(
    context: Context,
    private val playerConfig: PlayerConfig,
    private val clientConfig: ClientConfig,
    authentication: ClientAuthentication,
    disconnectHandler: () -> Unit,
    private val lifecycle: Lifecycle,
    // Falls back to the application resolved from the context.
    application: Application = requireNotNull(context.applicationContext as? Application) { "Could not resolve application from context" },
    private val videoService: VideoService,
    private val downloadManager: DownloadManager? = null,
) : LocalPlayer() {

    private var isCasting = false

    private lateinit var playerInit: PlayerInit

    private var isDestroyed = false

    private lateinit var lifecycleWrapper: DestroyableLifecycleWrapper

    private var ongoingSeekJob: Job? = null

    private lateinit var coroutineScope: LifecycleCoroutineScope

    private var currentVideoCoroutineScope: CoroutineScope? = null

    private var currentVideoLifecycleWrapper: DestroyableLifecycleWrapper? = null

    private var executeOnFirstPlay: (() -> Unit)? = null
    private var executeOnPreloaded: (() -> Unit)? = null

    private lateinit var _video: MutableStateFlow<PlayVideo>
    internal lateinit var video: StateFlow<PlayVideo>
    private lateinit var isLive: StateFlow<Boolean>

    private lateinit var isDownloaded: MutableStateFlow<Boolean>

    private lateinit var streamTypeHandler: StreamTypeHandler

    private lateinit var _isFrozen: MutableStateFlow<Boolean>

    /**
     * Exposes whether this player is currently freezed.
     */
    override lateinit var isFrozen: StateFlow<Boolean>

    private lateinit var bandwidthMeter: DefaultBandwidthMeter

    private lateinit var deviceId: DeviceId

    private lateinit var analyticsProviderFactory: AnalyticsProviderFactory
    private lateinit var analyticsProviders: List<AnalyticsProvider>

    private lateinit var adsProviderFactory: AdsProviderFactory
    private lateinit var dataSourceFactory: DefaultDataSource.Factory

    private lateinit var userSessionHandler: UserSessionHandler
    private lateinit var drmFactory: DrmFactory
    private lateinit var httpWorkaround: HttpWorkaround

    @OptIn(UnstableApi::class)
    private lateinit var httpFactory: OkHttpDataSource.Factory

    private var startCalledTimestampMs: Long? = null
    private var firstFrameRenderedTimestampMs: Long? = null
    private var previousContentDuration: ContentTime? = null

    private val context = context

    private lateinit var exoPlayer: ExoPlayer

    private lateinit var adsProviderHolder: MutableStateFlow<AdsProviderInit>
    private lateinit var adsProvider: StateFlow<AdsProvider>
    private lateinit var adsProviderAdBreaksForSeekHandler: Flow<List<SeekHandlerAdBreak>>
    private lateinit var skipPlayedAds: StateFlow<Boolean>

    private lateinit var seekHandler: SeekHandler

    private lateinit var exoPlayerHandler: ExoPlayerHandler

    private lateinit var isPaused: StateFlow<Boolean>
    private lateinit var playbackState: StateFlow<PlaybackState>

    private lateinit var isSeeking: StateFlow<Boolean>

    private lateinit var _playbackSpeed: MutableStateFlow<Float>
    private lateinit var playbackSpeed: StateFlow<Float>

    private lateinit var frameRate: StateFlow<Float>

    private lateinit var _isPip: MutableStateFlow<Boolean>
    private lateinit var isPip: StateFlow<Boolean>

    private lateinit var videoStreamBitrateKbps: StateFlow<Long>

    private lateinit var _error: MutableStateFlow<PlaybackException?>
    private lateinit var error: StateFlow<PlaybackException?>

    override lateinit var audioVolume: StateFlow<Float>

    /**
     * The current video aspect ratio.
     */
    override lateinit var aspectRatio: StateFlow<AspectRatio>

    private lateinit var bitrateEstimate: StateFlow<Long>

    private lateinit var isSwitchingStream: StateFlow<Boolean>

    private lateinit var isRenderingVideo: StateFlow<Boolean>

    /** This controls whether we can retry codec errors occurring during initialization. */
    private lateinit var canRetryInitialCodecErrors: AtomicBoolean

    private lateinit var _playbackAction: MutableSharedFlow<PlaybackAction?>

    override lateinit var playbackAction: Flow<PlaybackAction?>

    /** Events relating to ads **/
    private lateinit var rawAdEvents: Flow<RawAdEvent>

    override lateinit var contentDuration: StateFlow<ContentTime>

    private lateinit var streamSwitchAwarePlayheadMs: StateFlow<Long>

    private lateinit var rawExoplayerPosition: StateFlow<Duration>

    private lateinit var rawPositionWithPendingSeek: StateFlow<RawTime>

    private lateinit var playbackEpoch: StateFlow<PlaybackEpoch>

    private lateinit var playbackLiveOffsetMs: StateFlow<Long>

    /** Represents the start of the LiveWindow */
    private lateinit var liveWindowStart: StateFlow<Instant>

    override lateinit var playbackPosition: StateFlow<ContentTime>

    private lateinit var _subtitleSize: MutableStateFlow<SubtitleSize>

    private lateinit var videoLoopIndex: StateFlow<Int>

    private lateinit var languageTracks: StateFlow<LanguageTracks?>

    private lateinit var preferredAudioLanguage: StateFlow<LanguageTrack?>

    private lateinit var preferredSubtitleLanguage: StateFlow<LanguageTrack?>

    private lateinit var errorFiltering: ErrorFiltering

    private lateinit var rawDuration: StateFlow<Duration>

    override lateinit var adImmunityRemainingMs: StateFlow<Long>

    private lateinit var adsProviderType: StateFlow<AdsProviderType>

    private lateinit var _skippedMarkers: MutableStateFlow<List<SkippableMarker>>

    /** Whether we can skip the current ad break */
    override lateinit var canSkipAds: StateFlow<Boolean>

    /** The current state of the ad and ad break */
    override lateinit var internalAdState: StateFlow<InternalAdState>

    private lateinit var streamSwitchingNonStitchedVideoAd: StateFlow<NonInsertedVideoAd?>

    override lateinit var videoAd: StateFlow<VideoAd?>

    /** A list of all upcoming ad breaks */
    override lateinit var upcomingAdBreaks: StateFlow<List<AdBreakMarker>>

    /**
     * Whether we can seek the stream to a given position.
     */
    override lateinit var canSeek: StateFlow<Boolean>

    /**
     * Whether we can currently seek the live stream.
     */
    override lateinit var canSeekLiveStream: Flow<Boolean>

    /**
     * Whether we can seek to live.
     */
    override lateinit var canSeekToLive: StateFlow<Boolean>

    /** Can start the live stream from the beginning (i.e. timeshift) */
    override lateinit var canStartLiveFromBeginning: StateFlow<Boolean>

    internal lateinit var internalIsLive: MutableStateFlow<Boolean>

    /**
     * Whether the current live playback is at live edge.
     */
    override lateinit var isAtLiveEdge: StateFlow<Boolean>

    override lateinit var bufferings: List<BufferTime>

    /**
     * If a playback speed different from the normal speed of 1x is allowed for the current video.
     */
    override lateinit var canChangePlaybackSpeed: StateFlow<Boolean>

    override lateinit var activeSkippableMarker: StateFlow<SkippableMarker?>

    private lateinit var canSkipCurrentAd: Flow<Boolean>

    private lateinit var vodDuration: Flow<ContentTime?>

    private lateinit var canPause: StateFlow<Boolean>

    private lateinit var canShowPauseAds: StateFlow<Boolean>

    override lateinit var playbackRealTimeMsEpoch: StateFlow<Long>

    override lateinit var endCreditsState: StateFlow<EndCreditsState?>

    override lateinit var recoverableError: Flow<PlaybackException?>

    private lateinit var upcomingAdsProviderAdBreaks: Flow<List<InternalAdBreakMarker>>

    private lateinit var pauseAds: PauseAds

    private lateinit var pauseAd: StateFlow<PauseAd?>

    private lateinit var isRenderingContent: Flow<Boolean>

    private lateinit var activeDisclaimerMarker: StateFlow<DisclaimerMarker?>

    private var deviceStateManagers: DeviceStateManagers? = null

    private lateinit var preloadState: MutableStateFlow<PreloadState>
}
