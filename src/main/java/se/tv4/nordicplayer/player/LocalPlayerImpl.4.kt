package se.tv4.nordicplayer.player

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.ads.AdsProviderFactory
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.analytics.AnalyticsProviderFactory
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.drm.DrmFactory
import se.tv4.nordicplayer.player.cache.ConditionalCachingMediaSourceFactory
import se.tv4.nordicplayer.player.cache.VideoCache
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.player.workaround.HttpWorkaround
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.service.offline.manager.DownloadManager
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo

import timber.log.Timber

// Local ExoPlayer-backed player. Holds the player's injected dependencies and state flows,
// the accessors that expose them, and the helpers that build the media source factory
// used for playback.
@UnstableApi
@OptIn(ExperimentalCoroutinesApi::class)
@Suppress("MatchingDeclarationName")
internal class LocalPlayerImpl(
    internal val context: Context,
    override val playerConfig: PlayerConfig,
    override val clientConfig: ClientConfig,
    override val videoService: VideoService,
    val downloadManager: DownloadManager?,
    override val playerInit: PlayerInit,
    override val lifecycle: Lifecycle,
    override val video: StateFlow<PlayVideo?>,
    override val isFrozen: StateFlow<Boolean>,
    private val analyticsProviderFactory: AnalyticsProviderFactory,
    override val httpWorkaround: HttpWorkaround,
    private val adsProviderFactory: AdsProviderFactory,
    private val dataSourceFactory: DefaultDataSource.Factory,
    override val userSessionHandler: UserSessionHandler,
    private val drmFactory: DrmFactory,
    private val exoPlayerHandler: ExoPlayerHandler,
    override val isPaused: StateFlow<Boolean>,
    override val playbackState: StateFlow<PlaybackState>,
    override val isSeeking: StateFlow<Boolean>,
    override val playbackSpeed: StateFlow<Float>,
    override val frameRate: StateFlow<Float?>,
    override val isPip: StateFlow<Boolean>,
    override val videoStreamBitrateKbps: StateFlow<Long?>,
    override val error: StateFlow<PlaybackException?>,
    override val audioVolume: StateFlow<Float?>,
    override val aspectRatio: StateFlow<AspectRatio>,
    override val bitrateEstimate: StateFlow<Long?>,
    override val isSwitchingStream: StateFlow<Boolean>,
    override val isRenderingVideo: StateFlow<Boolean>,
    override val playbackAction: Flow<PlaybackAction>,
    override val rawAdEvents: Flow<RawAdEvent>,
    override val contentDuration: StateFlow<ContentTime>,
    override val streamSwitchAwarePlayheadMs: StateFlow<Long?>,
    override val rawExoplayerPosition: StateFlow<Duration>,
    override val playbackEpoch: StateFlow<PlaybackEpoch>,
    override val playbackLiveOffsetMs: StateFlow<Long?>,
    override val liveWindowStart: StateFlow<Instant?>,
    override val videoLoopIndex: StateFlow<Int>,
    override val exoPlayer: ExoPlayer,
    override val languageTracks: StateFlow<LanguageTracks>,
    override val preferredAudioLanguage: StateFlow<LanguageTrack>,
    override val preferredSubtitleLanguage: StateFlow<LanguageTrack>,
) : LocalPlayer() {

    override var isCasting: Boolean = false
        private set
    override var isDestroyed = false

    private fun createMediaSourceFactory(): MediaSource.Factory =
        if (clientConfig.playerMode == PlayerMode.OFFLINE && downloadManager != null) {
            analyticsProviderFactory.initializeOfflineTracking()
            downloadManager.mediaSourceFactory
        } else {
            val videoDataSourceFactory =
                analyticsProviderFactory.createDataSourceFactory(
                    httpWorkaround.getOkHttpClient(getUserAgentVersionData(playerInit)),
                ) ?: dataSourceFactory

            Timber.d("Using video cache: ${playerConfig.playerSettings.enableCache}")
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
                ConditionalCachingMediaSourceFactory(
                    defaultMediaSourceFactory = mediaSourceFactory,
                    cachingMediaSourceFactory = it,
                )
            } ?: mediaSourceFactory
        }

    private fun createMediaSourceFactory(videoDataSourceFactory: DataSource.Factory): MediaSource.Factory =
        DefaultMediaSourceFactory(videoDataSourceFactory)
            .setLocalAdInsertionComponents(adsProviderFactory.adsLoaderProvider, { null })
            .setDrmSessionManagerProvider(drmFactory)

    override val currentPlaybackPositionMs: Long?
        get() = exoPlayerHandler.currentPlayheadMs
}
