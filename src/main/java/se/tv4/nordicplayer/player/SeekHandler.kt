/*
 * Wraps an optional SSAI session handler and turns seeks and raw player positions into ad-aware
 * seek results and live stream times, falling back to plain positions when no session exists. The
 * handler sits in a state flow, and every public flow is derived from it with flatMapLatest, so
 * subscribers switch to a new handler's streams, or to a default value, without resubscribing.
 * Seeking tracks two shared states: isSeeking is set by each seek call, and pendingSeek records
 * the target, which endPendingSeek clears only when it is not marked delayed.
 * initSsaiSessionHandler must run for seeks and positions to become ad-aware, and destroy drops
 * the session so every derived flow returns to its default.
 */
package se.tv4.nordicplayer.player

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.player.LocalPlayerImpl.PendingSeek
import se.tv4.nordicplayer.player.ssai.SsaiSessionHandler
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.VideoPlayback
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class SeekHandler(
    coroutineScope: CoroutineScope,
    private val seekHandlerPlaybackData: () -> SeekHandlerPlaybackData?,
    private val getPositionRelationToLiveWindow: (
        playbackTimeMsEpoch: Long,
        liveWindowCurrentTimeMsEpoch: Long,
    ) -> WindowComparisonResult?,
    private val skipPlayedAds: StateFlow<Boolean>,
    private val overrideAdBreaks: Flow<List<SeekHandlerAdBreak>?>,
) {

    /**
     * Null means no SSAI session; replacing the value retargets every flatMapLatest flow below.
     */
    private var ssaiSessionHandler = MutableStateFlow<SsaiSessionHandler?>(null)

    private val _isSeeking = MutableStateFlow(false)
    val isSeeking: StateFlow<Boolean> = _isSeeking

    private val _pendingSeek = MutableStateFlow<PendingSeek?>(null)
    val pendingSeek: StateFlow<PendingSeek?> = _pendingSeek

    val playbackAction: Flow<PlaybackAction> = ssaiSessionHandler.flatMapLatest { it?.playbackAction ?: emptyFlow() }

    val seenAdBreakTags = ssaiSessionHandler.flatMapLatest { it?.seenAdBreakTags ?: flowOf(emptySet()) }

    /**
     * Shared eagerly so the value can be read synchronously, reading false until a handler reports
     * stream info.
     */
    val isLiveStreamInfoAvailable = ssaiSessionHandler
        .flatMapLatest { it?.isStreamInfoAvailable ?: flowOf(false) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    val isLiveStreamEnded =
        ssaiSessionHandler
            .flatMapLatest { it?.isEnded ?: flowOf(null) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    val streamSwitchingNonStitchedVideoAd = ssaiSessionHandler
        .flatMapLatest { it?.nonInsertedVideoAd ?: flowOf(null) }

    val liveAdImmunityRemainingMs = ssaiSessionHandler
        .flatMapLatest {
            it?.adImmunityRemainingMs ?: flowOf(null)
        }

    val upcomingLiveAdBreaks: StateFlow<List<InternalAdBreakMarker>> = ssaiSessionHandler
        .flatMapLatest { it?.upcomingAdBreaks ?: flowOf(emptyList()) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * True when there is no session or the session is not live, so VOD and non-SSAI playback count
     * as full-duration streams.
     */
    val isFullVideoDurationStream: Boolean get() = ssaiSessionHandler.value?.isLive != true

    /**
     * The getter builds a new derived flow on each access rather than sharing one.
     */
    val requestedSeek: Flow<SeekResult>
        get() = ssaiSessionHandler
            .flatMapLatest { it?.requestedSeek ?: emptyFlow() }
            .map { it.toSeekResult() }

    fun initSsaiSessionHandler(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
        adsEnabled: Boolean,
        isLiveStreamSwitch: Boolean,
        fallbackSsaiStreamInfo: SsaiStreamInfo?,
        adImmunityTimeMs: Long?,
        videoService: VideoService,
        lifecycle: Lifecycle,
        streamTypeHandler: StreamTypeHandler,
        disableAdBreaksBeforeTime: RawTime?,
    ) {
        // During a live stream switch an existing session is kept as is; a new one is only created
        // when none exists yet.
        if (isLiveStreamSwitch && ssaiSessionHandler.value != null) return

        val streamInfoUrl = videoPlayback.streamInfoUrl
        val ssaiStreamInfo = videoPlayback.ssaiStreamInfo ?: fallbackSsaiStreamInfo

        // Liveness looks only at the playback's own stream info, not the fallback, so a fallback
        // with live info counts as live only when the stream type handler reports isPrismLive.
        val isLive = videoPlayback.ssaiStreamInfo?.liveStreamInfo != null || streamTypeHandler.isPrismLive
        // The old session is destroyed before replacement; when neither stream info is present the
        // handler becomes null and all derived flows emit their defaults.
        ssaiSessionHandler.value?.destroy()
        ssaiSessionHandler.value =
            ssaiStreamInfo?.let {
                SsaiSessionHandler(
                    ssaiStreamInfo = it,
                    videoService = videoService,
                    parentLifecycle = lifecycle,
                    streamInfoUrl = streamInfoUrl,
                    adsEnabled = adsEnabled,
                    skipPlayedAds = skipPlayedAds,
                    // Ignore disableAdBreaksBeforeTime for live streams
                    initialSeenAdBreaksBeforeMsStream =
                        if (isLive) {
                            null
                        } else {
                            disableAdBreaksBeforeTime?.value?.inWholeMilliseconds
                        },
                    startWithAdImmunity = playbackOptions.initialAdImmunityMs != null,
                    adImmunityTimeMs = adImmunityTimeMs,
                    getPositionRelationToLiveWindow = getPositionRelationToLiveWindow,
                    seekHandlerPlaybackData = seekHandlerPlaybackData,
                    streamTypeHandler = streamTypeHandler,
                    overrideAdBreaks = overrideAdBreaks,
                )
            }
    }

    fun updatePlayheadDuration(durationMs: Long) {
        ssaiSessionHandler.value?.updateVodPlayheadDuration(durationMs)
    }

    /**
     * The callback lets the session handler toggle isSeeking itself while it resolves a seek held
     * back by an ad break.
     */
    suspend fun handlePendingSeekAfterAdBreak(): SeekResult? =
        ssaiSessionHandler.value?.handlePendingSeekAfterAdBreak {
            _isSeeking.value = it
        }?.toSeekResult()

    /**
     * Without a session the seek point converts directly. A live result has no fixed playhead, so
     * the pending seek uses the playback data's content duration instead; the pending seek is
     * never delayed, so endPendingSeek can clear it.
     */
    fun handleSeek(seekPoint: SeekPoint): SeekResult {
        _isSeeking.value = true
        val seekResult = ssaiSessionHandler.value?.handleSeekPoint(seekPoint)?.toSeekResult()
            ?: seekPoint.toSeekResult()
        _pendingSeek.value =
            PendingSeek(
                playheadMs =
                    if (seekResult is SeekResult.Live) {
                        seekHandlerPlaybackData()?.contentDurationMs
                    } else {
                        seekResult.playhead?.value?.inWholeMilliseconds
                    },
                isDelayed = false,
            )
        return seekResult
    }

    suspend fun handleSeek(
        playheadMs: Long,
        delayBeforeSeekingMs: Long?,
    ): SeekResult {
        _isSeeking.value = true
        // While waiting, the pending seek is marked delayed, so an endPendingSeek arriving during
        // the delay leaves isSeeking and the pending seek in place.
        delayBeforeSeekingMs?.let {
            _pendingSeek.value =
                PendingSeek(
                    playheadMs = playheadMs,
                    isDelayed = true,
                )
            delay(it)
        }
        // Without a session the raw millisecond value is used as the target, e.g. 90000 becomes a
        // ToPosition of a 90-second raw time.
        val seekResult = ssaiSessionHandler.value?.handleSeek(playheadMs)?.toSeekResult()
            ?: SeekResult.ToPosition(RawTime(playheadMs.toDuration(DurationUnit.MILLISECONDS)))
        // The delayed marker is replaced by a non-delayed one; when the result carries no playhead
        // the pending seek becomes null, and a later endPendingSeek then returns early without
        // touching isSeeking.
        _pendingSeek.value =
            seekResult.playhead?.let {
                PendingSeek(
                    playheadMs = it.value.inWholeMilliseconds,
                    isDelayed = false,
                )
            }
        return seekResult
    }

    /**
     * Ends seeking only for a non-delayed pending seek; with no pending seek nothing changes.
     */
    fun endPendingSeek() {
        val pendingSeek = _pendingSeek.value ?: return
        if (!pendingSeek.isDelayed) {
            _isSeeking.value = false
            _pendingSeek.value = null
        }
    }

    fun handleContentResumed(): SeekResult? = ssaiSessionHandler.value?.handleContentResumed()?.toSeekResult()

    fun getPlayheadPositionFromRawPositionMs(
        rawPositionMs: Long?,
        playbackRealTimeMsEpoch: Long?,
        streamSwitchType: StreamSwitchType?,
        windowStartRealTimeMsEpoch: Long?,
        windowCurrentRealTimeMsEpoch: Long?,
        windowDefaultPositionMs: Long?,
    ): Long? {
        // Raw positions pass through unchanged when there is no session or it is not live.
        val ssaiSessionHandler = ssaiSessionHandler.value ?: return rawPositionMs
        if (!ssaiSessionHandler.isLive) return rawPositionMs

        val playerPositionAsStreamTime = playbackRealTimeMsEpoch?.let { ssaiSessionHandler.toStreamTimeMs(it) }

        // Prefer the real-time epoch converted to stream time; only an ORIGIN switch falls back to
        // the raw player position, and any other case yields null.
        val position =
            when {
                playerPositionAsStreamTime != null -> playerPositionAsStreamTime
                streamSwitchType == StreamSwitchType.ORIGIN -> rawPositionMs
                else -> null
            }

        val windowDurationMs =
            getCurrentLiveDurationMs(
                streamSwitchType,
                windowStartRealTimeMsEpoch,
                windowCurrentRealTimeMsEpoch,
                windowDefaultPositionMs,
            ) ?: return position

        // Clamps to the live window, e.g. a position of 3,700,000 ms with a 3,600,000 ms window
        // returns 3,600,000; with no window duration the position is returned unclamped.
        return position?.coerceAtMost(windowDurationMs)
    }

    fun getCurrentLiveDurationMs(
        streamSwitchType: StreamSwitchType?,
        windowStartRealTimeMsEpoch: Long?,
        windowCurrentRealTimeMsEpoch: Long?,
        windowDefaultPositionMs: Long?,
    ): Long? {
        val ssaiSessionHandler = ssaiSessionHandler.value ?: return null
        val streamStartTimeMsEpoch = ssaiSessionHandler.streamStartTimeMsEpoch.value
        // Elapsed stream time, e.g. a window current time of 10,000,000 ms epoch minus a stream
        // start of 6,400,000 gives 3,600,000; without both values the session's full-duration
        // estimate is used.
        val countedLiveStreamDuration =
            if (windowCurrentRealTimeMsEpoch != null && streamStartTimeMsEpoch != null) {
                windowCurrentRealTimeMsEpoch - streamStartTimeMsEpoch
            } else {
                ssaiSessionHandler.getCurrentFullDurationMs()
            }
        val duration =
            when (streamSwitchType) {
                StreamSwitchType.ORIGIN -> {
                    // For an ORIGIN switch the window's default position is taken as the duration
                    // whenever it is known.
                    if (windowDefaultPositionMs != null) {
                        windowDefaultPositionMs
                    } else {
                        countedLiveStreamDuration
                    }
                }

                StreamSwitchType.LIVE -> {
                    // For a LIVE switch the window offset from stream start plus its default
                    // position, e.g. start 7,000,000 minus 6,400,000 plus 300,000 gives 900,000.
                    if (
                        windowStartRealTimeMsEpoch != null &&
                        streamStartTimeMsEpoch != null &&
                        windowDefaultPositionMs != null
                    ) {
                        windowStartRealTimeMsEpoch -
                            streamStartTimeMsEpoch +
                            windowDefaultPositionMs
                    } else {
                        countedLiveStreamDuration
                    }
                }

                else -> {
                    countedLiveStreamDuration
                }
            }
        // A null, zero or negative result falls back to the counted duration, which may itself be
        // null.
        return duration?.takeIf { it > 0 } ?: countedLiveStreamDuration
    }

    fun getCurrentLiveStreamStartTimeMsEpoch(): Long? = ssaiSessionHandler.value?.streamStartTimeMsEpoch?.value

    fun stopPlayback(freezePlaybackState: Boolean) {
        // Freezing keeps the pending seek so it survives the stop; isSeeking is left as is either
        // way.
        if (!freezePlaybackState) _pendingSeek.value = null
    }

    fun destroy() {
        // Clearing the handler after destroying it switches every derived flow back to its
        // default.
        ssaiSessionHandler.value?.destroy()
        ssaiSessionHandler.value = null
    }
}
