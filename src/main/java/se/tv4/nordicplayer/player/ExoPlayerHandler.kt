/*
 * Wraps one Media3 ExoPlayer, built from player settings, and republishes its state as Kotlin
 * flows for the rest of the player. Listener callbacks either write flows directly or launch
 * coroutines in the given scope to emit PlaybackAction values. A polling loop, started by
 * startMediaItem and cancelled by stopPlayback, samples positions, durations, live offset and
 * bitrate every 250 ms. Live window times gathered in PlaybackEpochData feed playbackEpoch, and
 * SeekHandler uses them to turn raw content positions into playhead values. A frozen flag set by
 * stopPlayback holds back end, discontinuity and empty-track updates until a first frame renders
 * again.
 */
package se.tv4.nordicplayer.player

import android.content.Context
import android.os.Build
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.player.renderers.CustomDefaultRenderersFactory
import se.tv4.nordicplayer.state.LanguageRole
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitlesOff
import se.tv4.nordicplayer.util.currentAdGroupTimeMs
import se.tv4.nordicplayer.util.currentAdUri
import se.tv4.nordicplayer.util.getLanguagesAndSelected
import se.tv4.nordicplayer.util.getPlaybackRealTimeMsEpoch
import se.tv4.nordicplayer.util.windowCurrentRealTimeMsEpoch
import se.tv4.nordicplayer.util.windowDefaultPositionMs
import se.tv4.nordicplayer.util.windowStartRealTimeMsEpoch
import se.tv4.nordicplayer.util.withFirstLanguage
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.RawTime
import timber.log.Timber

/**
 * Delay between samples in the polling loop, giving about four position updates per second.
 */
private const val POSITION_SAMPLE_INTERVAL_MS = 250L

/**
 * Turns stored window timestamps into a PlaybackEpoch: the start time comes from startTimeEpoch,
 * the position is that start plus the raw position, and the duration passes through unchanged.
 * Position is null when either input is null. Example: start 12:00:00 and raw position 90 s give
 * position 12:01:30.
 */
internal fun PlaybackEpochData.toPlaybackEpoch(
    isLive: Boolean?,
    isChannel: Boolean?,
    rawPosition: Duration?,
): PlaybackEpoch {
    val startTimeEpoch = startTimeEpoch(
        isLive = isLive,
        isChannel = isChannel,
        currentWindowStartTime = currentWindowStartTime,
        initialWindowStartTime = initialWindowStartTime,
        initialWindowStartTimeTimestamp = initialWindowStartTimeTimestamp,
    )
    return PlaybackEpoch(
        startTime = startTimeEpoch,
        position = rawPosition?.let { startTimeEpoch?.plus(it) },
        duration = duration
    )
}

/**
 * Returns null unless isLive is exactly true and isChannel is known. For channels the result
 * ignores the current window and moves the first recorded window start forward by wall-clock time,
 * so it keeps advancing between timeline refreshes. Example: start 09:00:00 recorded at 10:00:00,
 * read at 10:05:00, gives 09:05:00. Other live streams get the latest window start as is.
 */
private fun startTimeEpoch(
    isLive: Boolean?,
    isChannel: Boolean?,
    currentWindowStartTime: Instant?,
    initialWindowStartTime: Instant?,
    initialWindowStartTimeTimestamp: Instant?,
): Instant? {
    if (isLive != true) return null
    val channel = isChannel ?: return null
    if (channel) {
        if (initialWindowStartTime == null) return null
        if (initialWindowStartTimeTimestamp == null) return null

        // Advance the initial window start by the time elapsed since it was recorded
        val diffSinceInitialTimestamp =
            Clock.System.now() - initialWindowStartTimeTimestamp
        return initialWindowStartTime.plus(diffSinceInitialTimestamp)
    } else {
        return currentWindowStartTime
    }
}

/**
 * Adds the content position to the window start to get the playhead's wall-clock time, then checks
 * whether it is strictly earlier than the live stream start. Example: window start 1_000_000,
 * position 20_000 and stream start 1_030_000 give 1_020_000 < 1_030_000, so true.
 */
fun isPlayheadBeforeLiveStreamStart(
    windowStartRealTimeMsEpoch: Long,
    liveStreamStartTimeMsEpoch: Long,
    contentPositionMs: Long,
): Boolean {
    val playheadRealTimeMsEpoch = windowStartRealTimeMsEpoch + contentPositionMs
    return playheadRealTimeMsEpoch < liveStreamStartTimeMsEpoch
}

/**
 * Owns the player for its whole life and is the only writer of the private flows below.
 * handlePlayerError receives each non-null player error, and coroutineScope hosts every action
 * emission, the polling job and the eager sharing of isLive and playbackEpoch.
 */
@OptIn(UnstableApi::class)
@Suppress("LongParameterList")
internal class ExoPlayerHandler(
    playerConfig: PlayerConfig,
    private val clientConfig: ClientConfig,
    context: Context,
    mediaSourceFactory: MediaSource.Factory,
    shouldMatchContentFrameRateAlways: Boolean,
    private val coroutineScope: CoroutineScope,
    private val seekHandler: SeekHandler,
    private val handlePlayerError: (PlaybackException) -> Unit,
    private val bandwidthMeter: BandwidthMeter,
    private val streamTypeHandler: StreamTypeHandler,
    metadataIsChannel: Flow<Boolean?>,
    metadataIsLive: Flow<Boolean?>,
) {

    /**
     * Passes the software-decoder preference and the forced async codec queuing setting through to
     * the renderers.
     */
    private val renderersFactory = CustomDefaultRenderersFactory(
        context = context,
        preferSoftwareCodec = playerConfig.playerSettings.preferSoftwareVideoDecoder,
        forceAsyncQueuing = playerConfig.playerSettings.forceCodecAsyncQueuing,
    )
    /**
     * Null when no buffering settings exist, so the builder keeps its default load control.
     * Argument order is min buffer, max buffer, buffer before start, buffer before restart after a
     * rebuffer.
     */
    private val loadControl = playerConfig.playerSettings.bufferingSettings?.let {
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                it.minBufferDurationMs,
                it.maxBufferDurationMs,
                it.startPlaybackAfterBufferMs,
                it.startPlaybackAfterRebufferMs,
            )
            .build()
    }
    /**
     * Null when audio focus handling is off; otherwise passed to the builder with handleAudioFocus
     * set to true.
     */
    private val audioAttributes = if (!playerConfig.playerSettings.handleAudioFocus) null
    else AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()
    /**
     * Set by stopPlayback when freezePlaybackState is true and cleared by onRenderedFirstFrame.
     * While true, STATE_ENDED is not reported as finished, discontinuities neither update
     * positions nor end a pending seek, and empty track lists are ignored.
     */
    private val _playbackStateFrozen = MutableStateFlow(false)
    val playbackStateFrozen: StateFlow<Boolean> = _playbackStateFrozen
    /**
     * Wall-clock millis of the last timeline change, used to extrapolate the live default
     * position; null until the first change, which makes the drift zero.
     */
    private var lastTimelineUpdateTimeMs: Long? = null
    /**
     * Makes the fallback language matching in updateLanguageTracks run at most once per media
     * item; startMediaItem and stopPlayback reset it.
     */
    private var missingLanguagesHandled = false
    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused
    /**
     * Registered on exoPlayer as soon as the player is built.
     */
    private val playerListener = object : Player.Listener {
        override fun onSurfaceSizeChanged(width: Int, height: Int) {
            super.onSurfaceSizeChanged(width, height)
            // Emitting suspends, so the new size is sent from a launched coroutine.
            coroutineScope.launch(
                block = ExoPlayerHandlerPlayerListenerOnSurfaceSizeChangedClosure1x1(this@ExoPlayerHandler, width, height),
            )
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    _playbackState.value = PlaybackState.BUFFERING
                }

                Player.STATE_READY -> {
                    // For streams that use the full video duration, the duration is refreshed on
                    // READY, and C.TIME_UNSET becomes null.
                    if (seekHandler.isFullVideoDurationStream) {
                        _playheadDurationMs.value = exoPlayer
                            .contentDuration
                            .takeIf { it != C.TIME_UNSET }
                    }
                    // READY alone never leaves UNINITIALISED; from that state only
                    // onRenderedFirstFrame moves to PLAYING.
                    if (_playbackState.value != PlaybackState.UNINITIALISED) {
                        _playbackState.value = PlaybackState.PLAYING
                    }
                }

                Player.STATE_ENDED -> {
                    // Finished is only reported once initial buffering has completed and the state
                    // is not frozen.
                    if (initialBufferingCompleted && playbackStateFrozen.value.not()) {
                        _playbackState.value = PlaybackState.FINISHED
                        _isEnded.value = true
                    }
                }
            }
            // Runs the play-when-ready check after each state change, because playWhenReady may
            // already be true when the player first reaches READY, and that path is what detects
            // initial buffering completion.
            onPlayWhenReadyChanged(exoPlayer.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE)
        }

        @Suppress("MagicNumber")
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Outside READY the flag change is ignored; onPlaybackStateChanged re-invokes this
            // method when READY arrives.
            if (exoPlayer.playbackState != Player.STATE_READY) {
                return
            }
            @Suppress("NestedScopeFunctions")
            coroutineScope.launch(
                block = ExoPlayerHandlerPlayerListenerOnPlayWhenReadyChangedClosure1x1(playWhenReady, this@ExoPlayerHandler),
            )
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
            error?.let { handlePlayerError(it) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Only repeat transitions, as produced by REPEAT_MODE_ALL looping, count as a new
            // loop.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                @Suppress("NestedScopeFunctions")
                coroutineScope.launch(
                    block = ExoPlayerHandlerPlayerListenerOnMediaItemTransitionClosure1x1(this@ExoPlayerHandler),
                )
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (isPlaying) {
                _isPaused.value = false
            } else if (exoPlayer.playbackState != Player.STATE_BUFFERING) {
                _isPaused.value = true
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            val isDiscontinuityForSeek = seekHandler.isFullVideoDurationStream ||
                streamTypeHandler.isStreamSwitchOrigin
            // Seek actions are only emitted once initial buffering has completed.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                if (initialBufferingCompleted) {
                    coroutineScope.launch(
                        block = ExoPlayerHandlerPlayerListenerOnPositionDiscontinuityClosure1x1(
                            this@ExoPlayerHandler,
                            newPosition,
                        ),
                    )
                }
                // For full-duration streams and stream-switch origins the pending seek ends here;
                // otherwise it ends when a frame renders.
                if (isDiscontinuityForSeek && !playbackStateFrozen.value) {
                    seekHandler.endPendingSeek()
                }
            }
            // Refreshes positions at once instead of waiting for the next sample. The playhead
            // uses the new position's content time rather than the player's current position.
            if (playbackStateFrozen.value.not()) {
                _playbackRealTimeMsEpoch.value = getCurrentPlaybackRealTimeMsEpoch()
                updateRawPosition()
                updatePlayheadPosition(newPosition.contentPositionMs)
                updateEpochTime()
            }
        }

        override fun onMetadata(metadata: Metadata) {
            Timber.d("onMetadata: $metadata")
        }

        override fun onTracksChanged(tracks: Tracks) {
            updateLanguageTracks(tracks = tracks)
        }

        // First frame is the point where playback counts as running: it unfreezes state and ends
        // any pending seek.
        override fun onRenderedFirstFrame() {
            _playbackState.value = PlaybackState.PLAYING
            _firstFrameRendered.value = true
            _playbackStateFrozen.value = false
            seekHandler.endPendingSeek()
        }

        override fun onVolumeChanged(volume: Float) {
            _audioVolume.value = volume
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // Recorded so getWindowDefaultPositionMs can add the time elapsed since this update.
            lastTimelineUpdateTimeMs = System.currentTimeMillis()
        }
    }
    private val _playbackFormat = MutableStateFlow<PlaybackFormat?>(null)
    val playbackFormat: StateFlow<PlaybackFormat?> = _playbackFormat
    /**
     * Registered on exoPlayer next to playerListener.
     */
    private val playerAnalyticsListener = object : AnalyticsListener {
        @Suppress("MagicNumber")
        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            // Ad media formats are skipped, so playbackFormat only describes content.
            if (eventTime.mediaPeriodId?.isAd == true) {
                return
            }

            // Negative values stand for unknown and become null. Bitrate in bits per second is
            // integer-divided to kbps, for example 4_500_000 gives 4500.
            val frameRate = format.frameRate.takeIf { it >= 0F }
            val bitrateKbps = format.bitrate.takeIf { it >= 0 }?.let { (it / 1000).toLong() }
            _playbackFormat.value = PlaybackFormat(frameRate = frameRate, bitrateKbps = bitrateKbps)
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long,
        ) {
            // Accumulates across reports until stopPlayback resets it to 0.
            droppedFramesCount += droppedFrames
        }

        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
            // A zero width or height yields null rather than a degenerate ratio.
            _aspectRatio.value = if (videoSize.width > 0 && videoSize.height > 0) {
                AspectRatio(videoSize.width, videoSize.height)
            } else null
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            Timber.d("Video decoder $decoderName")
            videoDecoderName = decoderName
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            Timber.d("Audio decoder $decoderName")
            audioDecoderName = decoderName
        }
    }
    /**
     * Becomes true the first time the player is READY with playWhenReady set, and stopPlayback
     * resets it. It gates FINISHED, Seek and Resume actions and whether window start times are
     * used.
     */
    internal var initialBufferingCompleted = false

    /**
     * On API 31 and later, when shouldMatchContentFrameRateAlways is set, the frame-rate change
     * strategy is OFF, so the player itself does not request surface frame-rate changes.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(mediaSourceFactory)
        .setTrackSelector(
            DefaultTrackSelector(
                context,
                DefaultTrackSelector.Parameters.Builder(context)
                    .setTunnelingEnabled(playerConfig.playerSettings.tunnelingEnabled)
                    .build(),
            ),
        )
        .setBandwidthMeter(bandwidthMeter)
        .apply {
            audioAttributes?.let { setAudioAttributes(it, true) }
            loadControl?.let { setLoadControl(it) }
            if (shouldMatchContentFrameRateAlways && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            }
        }
        .build().apply {
            addListener(playerListener)
            addAnalyticsListener(playerAnalyticsListener)
        }
    /**
     * Stored preferences, written by the select methods and read by updateLanguageTracks as the
     * target for fallback matching.
     */
    private val _preferredAudioLanguage = MutableStateFlow<LanguageTrack?>(null)
    val preferredAudioLanguage: StateFlow<LanguageTrack?> = _preferredAudioLanguage
    private val _preferredSubtitleLanguage = MutableStateFlow<LanguageTrack?>(null)
    val preferredSubtitleLanguage: StateFlow<LanguageTrack?> = _preferredSubtitleLanguage
    private val _languageTracks = MutableStateFlow<LanguageTracks?>(null)
    val languageTracks: StateFlow<LanguageTracks?> = _languageTracks
    /**
     * Loop count, incremented on each repeat transition and reset to 0 by stopPlayback.
     */
    internal val _videoLoopIndex = MutableStateFlow(0)
    val videoLoopIndex: StateFlow<Int> = _videoLoopIndex
    /**
     * Duration for the playhead, filled from the live duration or the content duration. A frozen
     * stop keeps the old value.
     */
    private val _playheadDurationMs = MutableStateFlow<Long?>(null)
    private val _playbackState = MutableStateFlow(PlaybackState.UNINITIALISED)
    val playbackState: StateFlow<PlaybackState> = _playbackState

    /**
     * Replay 1 hands the latest action to new collectors. The extra slot with DROP_OLDEST means
     * emit never suspends, and older actions are dropped when collectors fall behind.
     */
    internal val _playbackAction = MutableSharedFlow<PlaybackAction>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val playbackAction: Flow<PlaybackAction> = _playbackAction

    /**
     * Only polled samples update this; discontinuity positions do not. stopPlayback seeds it with
     * the switch target position.
     */
    private val _streamSwitchAwarePlayheadMs = MutableStateFlow<Long?>(null)
    internal val streamSwitchAwarePlayheadMs: StateFlow<Long?> = _streamSwitchAwarePlayheadMs
    private val _playheadMs = MutableStateFlow<Long?>(null)
    val playheadMs: StateFlow<Long?> = _playheadMs
    private val _rawPosition = MutableStateFlow<Duration?>(null)
    val rawPosition: StateFlow<Duration?> = _rawPosition
    private val _isLive = MutableStateFlow<Boolean?>(null)
    /**
     * True only when the player reports a dynamic item and the metadata flag is true, and null
     * while either is null. Eager sharing keeps .value current for synchronous readers such as
     * seekTo.
     */
    val isLive: StateFlow<Boolean?> = combine(_isLive, metadataIsLive, ExoPlayerHandlerIsLiveClosure())
        .stateIn(
            scope = (this).coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = null,
        )
    /**
     * Raw window times written by updateEpochTime and reset by stopPlayback.
     */
    private val _playbackEpoch = MutableStateFlow(PlaybackEpochData())
    /**
     * Recomputed whenever liveness, the channel flag, window data or raw position changes.
     */
    val playbackEpoch: StateFlow<PlaybackEpoch> = combine(
        isLive,
        metadataIsChannel,
        _playbackEpoch,
        rawPosition,
        ExoPlayerHandlerPlaybackEpochClosure(),
    ).stateIn(
        scope = (this).coroutineScope,
        started = SharingStarted.Eagerly,
        initialValue = PlaybackEpoch(),
    )
    /**
     * When a stream switch type is set, the epoch duration is ignored and the playhead duration in
     * ms is used. Example: no switch and an epoch duration of 2 h give 2 h; with a switch,
     * 7_200_000 ms gives 2 h. A null epoch duration also falls back to the ms value.
     */
    val rawDuration: Flow<Duration?> = combine(
        ExoPlayerHandlerSpecialInlinedMapClosure(streamTypeHandler.streamInfo),
        _playheadDurationMs,
        playbackEpoch,
        ExoPlayerHandlerRawDurationClosure2(),
    )
    private var positionUpdateJob: Job? = null
    private var positionUpdatesEnabled = false
    var droppedFramesCount = 0
        private set
    private val _firstFrameRendered = MutableStateFlow(false)
    val firstFrameRendered: StateFlow<Boolean> = _firstFrameRendered
    /**
     * Seeded from the player's volume at construction; onVolumeChanged keeps it in step.
     */
    private val _audioVolume = MutableStateFlow(exoPlayer.volume)
    val audioVolume: StateFlow<Float> = _audioVolume
    private val _playbackLiveOffsetMs = MutableStateFlow<Long?>(null)
    val playbackLiveOffsetMs: StateFlow<Long?> = _playbackLiveOffsetMs
    private val _distanceFromLiveEdgeMs = MutableStateFlow<Long?>(null)
    val distanceFromLiveEdgeMs: StateFlow<Long?> = _distanceFromLiveEdgeMs
    private val _bitrateEstimate = MutableStateFlow<Long?>(null)
    val bitrateEstimate: StateFlow<Long?> = _bitrateEstimate
    private val _isEnded = MutableStateFlow(false)
    val isEnded: StateFlow<Boolean> = _isEnded
    private val _playbackRealTimeMsEpoch = MutableStateFlow<Long?>(null)
    val playbackRealTimeMsEpoch: StateFlow<Long?> = _playbackRealTimeMsEpoch
    private val _aspectRatio = MutableStateFlow<AspectRatio?>(null)
    val aspectRatio: StateFlow<AspectRatio?> = _aspectRatio

    var videoDecoderName: String? = null
        private set

    var audioDecoderName: String? = null
        private set

    /**
     * Converts a wall-clock instant into an offset from the current window start. It is null when
     * the window start or duration is unknown, or the instant falls outside the window. Example:
     * window 12:00 with 30 min duration maps 12:10 to 10 min, while 12:40 logs an error and
     * returns null.
     */
    @Suppress("ReturnCount")
    fun getStreamTimeFrom(time: Instant): RawTime? {
        val windowStart = _playbackEpoch.value.currentWindowStartTime ?: return null
        val windowDuration = _playbackEpoch.value.duration ?: return null
        val difference = time - windowStart
        return if (difference.isNegative() || difference > windowDuration) {
            Timber.e(
                "Stream time outside timeline: $difference (duration: $windowDuration)",
            )
            null
        } else RawTime(difference)
    }

    /**
     * BandwidthMeter reports this estimate in bits per second.
     */
    private fun getCurrentBitrateEstimate(): Long {
        return bandwidthMeter.bitrateEstimate
    }

    fun getCurrentPlayheadMs(): Long? {
        return getCurrentPlayheadPosition()
    }

    /**
     * Null when no media item is set.
     */
    fun getCurrentManifestUrl(): String? {
        return exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    fun getCurrentAdUrl(): String? {
        return exoPlayer.currentAdUri?.toString()
    }

    fun getCurrentCustomCacheKey(): String? {
        return exoPlayer.currentMediaItem?.localConfiguration?.customCacheKey
    }

    /**
     * Window start is withheld until initial buffering completes, so playhead conversions before
     * then receive null.
     */
    private fun getCurrentWindowStart(): Instant? {
        return if (initialBufferingCompleted) playbackEpoch.value.startTime else null
    }

    /**
     * Wall-clock millis of the playback position, derived from the window start above.
     */
    private fun getCurrentPlaybackRealTimeMsEpoch(): Long? {
        return exoPlayer.getPlaybackRealTimeMsEpoch(getCurrentWindowStart())?.toEpochMilliseconds()
    }

    // Adds the time elapsed since the last timeline update to the window default position.
    private fun getWindowDefaultPositionMs(): Long? =
        lastTimelineUpdateTimeMs.let { lastTimelineUpdateTimeMs ->
            val drift = if (lastTimelineUpdateTimeMs != null) {
                System.currentTimeMillis() - lastTimelineUpdateTimeMs
            } else 0L
            // Example: a default position of 60_000 with the timeline updated 2_000 ms ago gives
            // 62_000.
            exoPlayer.windowDefaultPositionMs?.let { it + drift }
        }

    /**
     * Null for anything isLive does not mark true; otherwise SeekHandler computes the duration
     * from the window times and the extrapolated default position.
     */
    fun getCurrentLiveDurationMs(): Long? {
        return if (isLive.value == true) {
            seekHandler.getCurrentLiveDurationMs(
                streamSwitchType = streamTypeHandler.streamInfo.value.streamSwitchType,
                windowStartRealTimeMsEpoch = getCurrentWindowStart()?.toEpochMilliseconds(),
                windowCurrentRealTimeMsEpoch = exoPlayer.windowCurrentRealTimeMsEpoch,
                windowDefaultPositionMs = getWindowDefaultPositionMs(),
            )
        } else null
    }

    /**
     * The running loop is always cancelled first, so enabling twice never leaves two loops
     * polling.
     */
    private fun setPositionUpdatesEnabled(value: Boolean) {
        positionUpdateJob?.cancel()
        positionUpdatesEnabled = value
        if (value) {
            startPositionUpdates()
        }
    }

    /**
     * False whenever the window start or the live stream start is unknown.
     */
    fun isPlayheadBeforeStreamStart(): Boolean {
        val currentWindowStart = getCurrentWindowStart() ?: return false
        val currentLiveStreamStartTimeMsEpoch = seekHandler.getCurrentLiveStreamStartTimeMsEpoch() ?: return false
        return isPlayheadBeforeLiveStreamStart(
            windowStartRealTimeMsEpoch = currentWindowStart.toEpochMilliseconds(),
            liveStreamStartTimeMsEpoch = currentLiveStreamStartTimeMsEpoch,
            contentPositionMs = exoPlayer.contentPosition,
        )
    }

    /**
     * Resets fallback matching for the new item, caps video bitrate (Int.MAX_VALUE means no cap),
     * loops only when loopVideo is true, then prepares and starts polling. Whether playback starts
     * depends on the player's playWhenReady, since play is not called here.
     */
    @Suppress("LongMethod")
    fun startMediaItem(
        mediaItem: MediaItem,
        playbackOptions: PlaybackOptions,
    ) {
        missingLanguagesHandled = false
        exoPlayer.setMediaItem(mediaItem)
        selectMaxVideoBitrate(bitrate = playbackOptions.maxBitRate ?: Int.MAX_VALUE)
        exoPlayer.repeatMode = when (playbackOptions.loopVideo) {
            true -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
        exoPlayer.prepare()
        setPositionUpdatesEnabled(true)
    }

    fun setPlaybackSpeed(speed: Float) {
        exoPlayer.setPlaybackSpeed(speed)
    }

    fun setAudioVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    fun selectAudioLanguage(languageTrack: LanguageTrack?, isFallback: Boolean) {
        val languageCode = languageTrack?.languageCode
        // Only the base language subtag is kept, so "sv-SE" becomes "sv".
        val baseLanguageCode = languageCode?.getToBaseLanguageCode()
        // A null track stores an empty LanguageTrack with a null code, and the null preferred
        // audio language clears the player's preference.
        _preferredAudioLanguage.value = (languageTrack ?: LanguageTrack())
            .copy(languageCode = baseLanguageCode, isFallback = isFallback)
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioLanguage(baseLanguageCode)
            .build()
    }

    fun selectSubtitleLanguage(languageTrack: LanguageTrack?, isFallback: Boolean) {
        val languageCode = languageTrack?.languageCode
        val baseLanguageCode = languageCode?.getToBaseLanguageCode()
        // A null track stores SubtitlesOff. A null base code also disables the text track type
        // entirely.
        _preferredSubtitleLanguage.value = (languageTrack?.copy(languageCode = baseLanguageCode) ?: SubtitlesOff)
            .copy(isFallback = isFallback)
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
            .buildUpon()
            .setPreferredTextLanguage(baseLanguageCode)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, baseLanguageCode == null)
            .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()
    }

    private fun selectMaxVideoBitrate(bitrate: Int) {
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
            .buildUpon()
            .setMaxVideoBitrate(bitrate)
            .build()
    }

    fun pause() {
        _isPaused.value = true
        exoPlayer.pause()
        // isPaused is set before the player call, and a Pause action is emitted on every call.
        coroutineScope.launch { _playbackAction.emit(PlaybackAction.Pause) }
    }

    fun play() {
        _isPaused.value = false
        exoPlayer.play()
        // Resume is only emitted after initial buffering, so the first play does not report a
        // resume.
        if (initialBufferingCompleted) {
            coroutineScope.launch { _playbackAction.emit(PlaybackAction.Resume) }
        }
    }

    fun seekToDefaultPosition() {
        exoPlayer.seekToDefaultPosition()
    }

    fun seekTo(playheadMs: Long) {
        val liveStreamStartTimeMsEpoch = seekHandler.getCurrentLiveStreamStartTimeMsEpoch()
        val windowStartTimeMsEpoch = getCurrentWindowStart()?.toEpochMilliseconds()
        // For start-over or live stream switches, the playhead counts from the live stream start
        // and is shifted into window coordinates. Example: window start 600_000 ms after stream
        // start and playhead 900_000 give a seek to 300_000.
        val adjustedPlayheadMs = if (
            (streamTypeHandler.isStreamSwitchStartOver || streamTypeHandler.isStreamSwitchLive) &&
            windowStartTimeMsEpoch != null && liveStreamStartTimeMsEpoch != null
        ) {
            playheadMs - (windowStartTimeMsEpoch - liveStreamStartTimeMsEpoch)
        } else {
            // On live streams a target at or beyond the default position seeks to the default
            // position instead.
            if (isLive.value == true) {
                val windowDefaultPositionMs = exoPlayer.windowDefaultPositionMs
                if (windowDefaultPositionMs != null && playheadMs >= windowDefaultPositionMs) {
                    seekToDefaultPosition()
                    return
                }
            }
            playheadMs
        }
        exoPlayer.seekTo(adjustedPlayheadMs)
    }

    /**
     * Compares a playhead counted from stream start with the window range [offset, offset +
     * duration]. Duration is the default position when positive and not start-over, else the
     * player duration. Example: offset 600_000 and duration 1_800_000 make 500_000 BEFORE and
     * 3_000_000 AFTER. Null when window start or both durations are unknown.
     */
    fun getPositionRelationToLiveWindow(
        playheadMs: Long,
        streamStartTimeMsEpoch: Long,
    ): WindowComparisonResult? {
        val currentWindowStart = getCurrentWindowStart() ?: return null
        val windowOffset = currentWindowStart.toEpochMilliseconds() - streamStartTimeMsEpoch
        val durationMs = exoPlayer.windowDefaultPositionMs
            ?.takeIf { it > 0L && !streamTypeHandler.isStreamSwitchStartOver }
            ?: exoPlayer.duration.takeIf { it != C.TIME_UNSET }
            ?: return null
        return if (playheadMs < windowOffset) {
            WindowComparisonResult.BEFORE
        } else if (playheadMs > windowOffset + durationMs) {
            WindowComparisonResult.AFTER
        } else {
            WindowComparisonResult.INSIDE
        }
    }

    /**
     * Subtracts the current period's offset in the window; an empty timeline gives offset 0.
     * Example: period at 120_000 and playhead 150_000 give 30_000.
     */
    @Suppress("MagicNumber")
    fun getPositionInCurrentPeriod(playheadMs: Long): Long {
        val currentTimeline = exoPlayer.currentTimeline.takeUnless { it.isEmpty }
        val period = Timeline.Period()
        val currentPeriodPositionMs = currentTimeline?.let {
            currentTimeline.getPeriod(exoPlayer.currentPeriodIndex, period).positionInWindowMs
        } ?: 0L
        return playheadMs - currentPeriodPositionMs
    }

    /**
     * Stops and clears the player and resets per-item state. Playhead and raw position are seeded
     * with the switch target, or null, so observers see it while the next item loads. Freezing
     * shows BUFFERING and keeps the known duration; language tracks are cleared only on request.
     */
    fun stopPlayback(
        clearLanguageTracks: Boolean,
        liveStreamSwitchToPositionMs: Long?,
        freezePlaybackState: Boolean,
    ) {
        missingLanguagesHandled = false
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        droppedFramesCount = 0
        _videoLoopIndex.value = 0
        _playbackRealTimeMsEpoch.value = null
        _firstFrameRendered.value = false
        _streamSwitchAwarePlayheadMs.value = liveStreamSwitchToPositionMs
        _playheadMs.value = liveStreamSwitchToPositionMs
        _rawPosition.value = liveStreamSwitchToPositionMs?.milliseconds
        _playbackStateFrozen.value = freezePlaybackState
        _playbackState.value = if (freezePlaybackState) PlaybackState.BUFFERING else PlaybackState.UNINITIALISED
        setPositionUpdatesEnabled(false)
        initialBufferingCompleted = false
        _playbackEpoch.value = PlaybackEpochData()
        if (freezePlaybackState.not()) {
            _playheadDurationMs.value = null
        }
        if (clearLanguageTracks) {
            _languageTracks.value = null
        }
    }

    fun requestClosePlayer() {
        // Only sets the state; the player keeps running until destroy.
        _playbackState.value = PlaybackState.CLOSED
    }

    fun onErrorOccurred() {
        // Returning to UNINITIALISED means a later READY will not report PLAYING until a frame
        // renders.
        _playbackState.value = PlaybackState.UNINITIALISED
    }

    fun destroy() {
        // A released ExoPlayer cannot be used again, so this handler is finished after this call.
        exoPlayer.stop()
        exoPlayer.release()
    }

    /**
     * Takes the first sample at once, then one every 250 ms until the job is cancelled.
     */
    @Suppress("MagicNumber")
    private fun startPositionUpdates() {
        positionUpdateJob = coroutineScope.launch {
            while (isActive) {
                updatePosition()
                delay(POSITION_SAMPLE_INTERVAL_MS)
            }
        }
    }

    /**
     * Candidates in priority order: preferred code with the same hearing-impaired role; any
     * hearing-impaired track if that role is preferred; preferred code without it; the client
     * language without it. Missing entries are dropped.
     */
    @Suppress("MagicNumber")
    private fun getLanguageTrackPriorityList(
        candidates: List<LanguageTrack>,
        preferredLanguageCode: String?,
        preferredRole: LanguageRole,
    ): List<LanguageTrack> {
        val tracks = listOf(
            candidates.firstOrNull { it.languageCode == preferredLanguageCode && it.role.isHardOfHearing == preferredRole.isHardOfHearing },
            candidates.firstOrNull { preferredRole.isHardOfHearing && it.role.isHardOfHearing },
            candidates.firstOrNull { it.languageCode == preferredLanguageCode && it.role.isHardOfHearing.not() },
            candidates.firstOrNull { it.languageCode == clientConfig.playerLanguageCode && it.role.isHardOfHearing.not() },
        )

        return tracks.filterNotNull()
    }

    private fun getBestMatch(
        candidates: List<LanguageTrack>,
        preferredLanguage: LanguageTrack?,
    ): LanguageTrack? {
        val preferredLanguageCode = preferredLanguage?.languageCode
        // With no preference the role defaults to DEFAULT, and the code stays null.
        val preferredRole = preferredLanguage?.role ?: LanguageRole.DEFAULT
        return getLanguageTrackPriorityList(candidates, preferredLanguageCode, preferredRole).firstOrNull()
    }

    private fun updateLanguageTracks(tracks: Tracks) {
        // While frozen, an empty track list from stopping is ignored, so the published tracks
        // survive the switch.
        if (tracks.isEmpty && playbackStateFrozen.value) return

        val (audioTracks, selectedAudioLanguage) = tracks.getLanguagesAndSelected(C.TRACK_TYPE_AUDIO)
        val (subtitleTracks, selectedSubtitleLanguage) = tracks.getLanguagesAndSelected(C.TRACK_TYPE_TEXT)
        val preferredAudioLanguage = _preferredAudioLanguage.value
        val preferredSubtitleLanguage = _preferredSubtitleLanguage.value

        // Runs once a preference exists. Audio changes only when a best match exists and differs
        // from the selection.
        if (!missingLanguagesHandled && (preferredAudioLanguage != null || preferredSubtitleLanguage != null)) {
            getBestMatch(audioTracks, preferredAudioLanguage)
                ?.takeIf { it != selectedAudioLanguage }
                ?.let {
                    Timber.d("Select best audio language $it")
                    selectAudioLanguage(languageTrack = it, isFallback = true)
                }

            // Subtitles are matched only when the stored preference has a language code. No match
            // gives null, which differs from a selected track and switches subtitles off.
            preferredSubtitleLanguage?.languageCode?.let {
                val bestSubtitleMatch = getBestMatch(subtitleTracks, preferredSubtitleLanguage)
                if (bestSubtitleMatch != selectedSubtitleLanguage) {
                    Timber.d("Select best subtitle language $bestSubtitleMatch")
                    selectSubtitleLanguage(languageTrack = bestSubtitleMatch, isFallback = true)
                }
            }

            // Set even when nothing changed, so track changes caused by these selections do not
            // rerun matching.
            missingLanguagesHandled = true
        }

        _languageTracks.value = LanguageTracks(
            audioTracks.withFirstLanguage(clientConfig.playerLanguageCode),
            subtitleTracks.withFirstLanguage(clientConfig.playerLanguageCode),
            selectedAudioLanguage,
            selectedSubtitleLanguage,
        )
    }

    /**
     * Polling step. Duration prefers the live duration, then content duration for full-duration
     * streams, else keeps the old value. Live-edge distance is only set from content position
     * 1_000 ms on; example: default 62_000 and content 50_000 give 12_000.
     */
    private fun updatePosition() {
        _playbackRealTimeMsEpoch.value = getCurrentPlaybackRealTimeMsEpoch()
        _isLive.value = exoPlayer.isCurrentMediaItemDynamic
        updatePlayheadPosition()
        updateRawPosition()
        updateEpochTime()
        _playbackLiveOffsetMs.value = exoPlayer.currentLiveOffset
            .takeIf { it != C.TIME_UNSET }
        _isEnded.value = exoPlayer.playbackState == Player.STATE_ENDED
        getCurrentLiveDurationMs()
            ?.takeIf { it != C.TIME_UNSET }
            ?.let { _playheadDurationMs.value = it }
            ?: run {
                if (seekHandler.isFullVideoDurationStream) {
                    _playheadDurationMs.value = exoPlayer
                        .contentDuration
                        .takeIf { it != C.TIME_UNSET }
                }
            }
        _bitrateEstimate.value = getCurrentBitrateEstimate()

        val windowDefaultPositionMs = getWindowDefaultPositionMs()
        val contentPosition = exoPlayer.contentPosition.takeIf { it != C.TIME_UNSET }
        _distanceFromLiveEdgeMs.value = if (
            windowDefaultPositionMs != null && contentPosition != null && contentPosition >= 1_000L
        ) {
            windowDefaultPositionMs - contentPosition
        } else null
    }

    private fun updateRawPosition() {
        // An unset position leaves the last raw position in place.
        exoPlayer.contentPosition.takeIf { it != C.TIME_UNSET }?.let {
            _rawPosition.value = it.milliseconds
        }
    }

    /**
     * Discontinuity positions update only the plain playhead; the stream-switch-aware one follows
     * polled samples. Null results leave both unchanged.
     */
    @Suppress("NestedBlockDepth")
    private fun updatePlayheadPosition(contentPositionFromSeekMs: Long? = null) {
        if (contentPositionFromSeekMs == null) {
            getCurrentPlayheadPosition()?.let { position ->
                _streamSwitchAwarePlayheadMs.value = position
            }
        }
        getCurrentPlayheadPosition(contentPositionFromSeekMs = contentPositionFromSeekMs)?.let { position ->
            _playheadMs.value = position
        }
    }

    /**
     * Current window start follows the player or keeps its last value. The initial start and its
     * wall-clock timestamp are each set once and kept until stopPlayback resets the data. Duration
     * is overwritten each time, null when unset.
     */
    private fun updateEpochTime() {
        @Suppress("NestedBlockDepth")
        _playbackEpoch.update { currentWindowTimes ->
            val currentWindowStartTime = exoPlayer.windowStartRealTimeMsEpoch
                ?.let { Instant.fromEpochMilliseconds(it) }
                ?: currentWindowTimes.currentWindowStartTime
            val initialWindowStartTime = currentWindowTimes.initialWindowStartTime ?: currentWindowStartTime
            val initialWindowStartTimeTimestamp = if (
                initialWindowStartTime != null && currentWindowTimes.initialWindowStartTimeTimestamp == null
            ) {
                Clock.System.now()
            } else currentWindowTimes.initialWindowStartTimeTimestamp
            val duration = exoPlayer.duration.takeIf { it != C.TIME_UNSET }?.milliseconds
            currentWindowTimes.copy(
                initialWindowStartTime = initialWindowStartTime,
                initialWindowStartTimeTimestamp = initialWindowStartTimeTimestamp,
                currentWindowStartTime = currentWindowStartTime,
                duration = duration,
            )
        }
    }

    fun getCurrentPlayheadPosition(): Long? {
        return getCurrentPlayheadPosition(contentPositionFromSeekMs = null)
    }

    /**
     * An ad group time, minus 1 ms and clamped at 0, wins, placing the playhead just before the
     * break (300_000 gives 299_999). Then the seek-supplied position, then the player's content
     * position; SeekHandler converts the result.
     */
    private fun getCurrentPlayheadPosition(contentPositionFromSeekMs: Long?): Long? {
        val contentPositionMs = exoPlayer.currentAdGroupTimeMs?.minus(1L)?.coerceAtLeast(0L)
            ?: contentPositionFromSeekMs
            ?: exoPlayer.contentPosition.takeIf { it != C.TIME_UNSET }
        return seekHandler.getPlayheadPositionFromRawPositionMs(
            rawPositionMs = contentPositionMs,
            playbackRealTimeMsEpoch = getCurrentPlaybackRealTimeMsEpoch(),
            streamSwitchType = streamTypeHandler.streamInfo.value.streamSwitchType,
            windowStartRealTimeMsEpoch = getCurrentWindowStart()?.toEpochMilliseconds(),
            windowCurrentRealTimeMsEpoch = exoPlayer.windowCurrentRealTimeMsEpoch,
            windowDefaultPositionMs = getWindowDefaultPositionMs(),
        )
    }

    private fun String.getToBaseLanguageCode(): String {
        // Keeps the text before the first hyphen, so "en-GB" becomes "en".
        return split('-').firstOrNull() ?: this
    }
}
