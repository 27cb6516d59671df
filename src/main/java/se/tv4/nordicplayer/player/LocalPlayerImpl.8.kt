package se.tv4.nordicplayer.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlaybackException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderFactory
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.AnalyticsProviderFactory
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.VideoLoadErrorDetails
import se.tv4.nordicplayer.video.VideoLoadException
import se.tv4.nordicplayer.video.getMs

internal class LocalPlayerImpl : LocalPlayer() {
    var isDestroyed = false
        private set
    internal lateinit var lifecycle: Lifecycle
    internal lateinit var coroutineScope: LifecycleCoroutineScope
    private lateinit var _video: MutableStateFlow<PlayVideo?>
    private lateinit var streamTypeHandler: StreamTypeHandler
    private lateinit var _isFrozen: MutableStateFlow<Boolean>
    private var currentVideoLifecycleWrapper: DestroyableLifecycleWrapper? = null
    private var currentVideoCoroutineScope: CoroutineScope? = null
    private lateinit var analyticsProviderFactory: AnalyticsProviderFactory
    private var analyticsProviders: List<AnalyticsProvider> = emptyList()
    private lateinit var adsProviderFactory: AdsProviderFactory
    private lateinit var adsProviderHolder: MutableStateFlow<AdsProviderInit>
    private var executeOnPreloaded: (() -> Unit)? = null
    private var executeOnFirstPlay: (() -> Unit)? = null
    internal lateinit var exoPlayerHandler: ExoPlayerHandler
    override lateinit var isPaused: StateFlow<Boolean>
    private lateinit var _error: MutableStateFlow<PlaybackException?>
    private lateinit var canRetryInitialCodecErrors: AtomicBoolean
    private lateinit var _subtitleSize: MutableStateFlow<SubtitleSize>
    internal lateinit var errorFiltering: ErrorFiltering
    internal var ongoingSeekJob: Job? = null
    internal lateinit var seekHandler: SeekHandler
    private lateinit var _skippedMarkers: MutableStateFlow<List<SkippableMarker>>
    private lateinit var pauseAds: PauseAds
    private lateinit var adsProvider: StateFlow<AdsProvider?>

    private fun startUrlSuspend(url: String, playbackOptions: PlaybackOptions) {
        stopPlayback()
        val videoService: VideoService = videoService
        val videoPlayback = videoService.newUrlVideoPlayback(userSessionHandler.currentAccessToken, url)
        val video = PlayVideo(videoPlayback, playbackOptions)
        _video.value = video

        _subtitleSize.value = playbackOptions.subtitleSize
        if (url.isBlank()) {
            throw PlaybackException(
                message = "Start URL with an empty URL",
                statusCode = ErrorCategory.INTEGRATION_ERROR,
                errorCode = "P1003",
                loggingContext = getStateDumpForLogging(),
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
                    .setMinPlaybackSpeed(0.9f)
                    .setMaxPlaybackSpeed(1.2f)
                    .setMinOffsetMs(30.seconds.inWholeMilliseconds)
                    .setMaxOffsetMs(60.seconds.inWholeMilliseconds)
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
        executeSeek(video.toInitialSeekResult(video.playbackOptions.startPosition.getMs()))
    }

    override fun startUrl(url: String, playbackOptions: PlaybackOptions) {
        startUrlSuspend(url, playbackOptions)
    }

    internal fun executeSeek(seek: SeekResult) {
        val videoPlayback = _video.value?.videoPlayback
        val hasStartover = videoPlayback?.startOverManifestUrl != null
        val streamInfo = streamTypeHandler.streamInfo.value
        val streamSwitchType = streamInfo.streamSwitchType
        val isPrismLive = streamTypeHandler.isPrismLive()
        when (seek) {
            SeekResult.DefaultPosition -> exoPlayerHandler.seekToDefaultPosition()
            is SeekResult.ToPosition -> {
                exoPlayerHandler.seekTo(seek.playhead.getMs())
            }

            is SeekResult.Live -> {
                when {
                    isPrismLive -> exoPlayerHandler.seekToDefaultPosition()
                    streamSwitchType == StreamSwitchType.LIVE -> exoPlayerHandler.seekToDefaultPosition()
                    else -> restart(isLiveStreamSwitch = true) { it.liveStream }
                }
            }

            is SeekResult.StartOver -> {
                when {
                    isPrismLive -> exoPlayerHandler.seekTo(0L)
                    hasStartover -> restart(isLiveStreamSwitch = true) { it.startover }
                    else -> executeSeek(SeekResult.Origin(null, false, null))
                }
            }

            is SeekResult.Origin -> {
                when {
                    isPrismLive -> error("Should never end up in origin when using Prism Live")
                    streamSwitchType == StreamSwitchType.ORIGIN || streamSwitchType == null -> {
                        val playhead = seek.playhead?.getMs() ?: adsProvider.value?.getRawTimeFromContentTime(ContentTime(1L.milliseconds))?.getMs() ?: 0L
                        exoPlayerHandler.seekTo(playhead)
                    }
                    else -> restart(isLiveStreamSwitch = true) {
                        it.getOriginStream(seek.playhead?.getMs() ?: 0L, true, seek.startAtLiveEdge)
                    }
                }
            }
        }
    }

    override fun getPositionRelationToLiveWindow(playheadMs: Long, streamStartTimeMsEpoch: Long): WindowComparisonResult {
        return exoPlayerHandler.getPositionRelationToLiveWindow(playheadMs, streamStartTimeMsEpoch)
    }

    override fun restart(positionMs: Long?) {
        restart(positionMs, true)
    }

    private fun restart(playbackPosition: Long?, allowRetryCodecInitErrors: Boolean, delayedByMs: Long? = null) {
        this.restart(delayedByMs) {
            val options = it.let { playbackOptions ->
                playbackPosition?.let { position ->
                    playbackOptions.getStartedAt(position, true)
                } ?: playbackOptions
            }.copy(
                allowRetryCodecInitErrors = allowRetryCodecInitErrors,
                wasPausedBeforeRestart = true,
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
        val video = this.video.value ?: return
        val playbackState = extractPlaybackState()
        val videoPlayback = playbackState?.videoPlayback ?: video.videoPlayback
        val playbackOptions = playbackState?.playbackOptions ?: video.playbackOptions
        stopPlayback(isRestart = true, isLiveStreamSwitch = isLiveStreamSwitch)
        startInBackground(
            videoPlayback = videoPlayback,
            playbackOptions = playbackOptionsModifier(playbackOptions),
            videoScope = coroutineScope,
            delayedBy = delayedByMs,
        )
    }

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

    private fun stopPlayback(isRestart: Boolean, isLiveStreamSwitch: Boolean = false, liveStreamSwitchToPositionMs: Long? = null) {
        if (isDestroyed) return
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
        analyticsProviders.forEach {
            it.destroy(isRestart = shouldKeepResources, timeSpent = timeSpent, totalDuration = contentDuration)
        }
        analyticsProviders = emptyList()
        adsProvider.value?.destroy()
        adsProviderHolder.value = AdsProviderInit.Uninitialized
        exoPlayerHandler.stopPlayback(showShutter = !shouldKeepResources, liveStreamSwitchToPositionMs = liveStreamSwitchToPositionMs, isLiveStreamSwitch = shouldKeepResources)
        adsProviderFactory.clear()
        executeOnFirstPlay = null
        executeOnPreloaded = null
        preloadState.value = PreloadState.NoPreload
    }
}
