/*
 * Runs one server-side ad insertion session. It keeps the current ad breaks, from an override list
 * or from stream info that StreamInfoRefreshHandler refreshes for live streams, and polls the
 * playhead every 100 ms to detect when an ad break is entered or left. It tracks seen ad break
 * tags and ad immunity, and turns seek requests into LiveSeekResult values while emitting
 * PlaybackAction events. The polling loop and the seek methods share ongoingAdBreak,
 * pendingSeekAfterAdBreak and adImmunityStartTimeMs. A forward seek in handleSeek can store a
 * pending seek, which handlePendingSeekAfterAdBreak then consumes once.
 */
package se.tv4.nordicplayer.player.ssai

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlin.math.abs
import kotlin.math.max
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.player.NonInsertedVideoAd
import se.tv4.nordicplayer.player.SeekHandlerPlaybackData
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.player.StreamTypeHandler
import se.tv4.nordicplayer.player.WindowComparisonResult
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.formatEpochTimestamp
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.canSkipAd
import se.tv4.nordicplayer.video.contentFullDurationMs
import se.tv4.nordicplayer.video.getAdBreak
import se.tv4.nordicplayer.video.getAdBreakAt
import se.tv4.nordicplayer.video.getSkippedAdBreak
import se.tv4.nordicplayer.video.seekOnlyToOriginStream
import se.tv4.nordicplayer.video.toRealTimeMsEpoch
import se.tv4.nordicplayer.video.toStreamTimeMs
import timber.log.Timber

/**
 * How far before an unskippable ad break's start a backwards seek into it lands, clamped at 0.
 */
internal const val SEEK_BACKWARDS_BEFORE_AD_BREAK_MS = 10_000L

/**
 * Polling interval for both the ongoing ad break loop and the wait in handleSeekingPastAdBreak.
 */
internal const val AD_BREAK_CHECK_INTERVAL_MS = 100L

/**
 * A seek target below this counts as the stream start, and one within this distance of the content
 * duration counts as the live edge.
 */
internal const val SEEK_STREAM_SWITCH_THRESHOLD_MS = 1_000L

/**
 * Milliseconds added to an ad break's start when a seek into an unskippable break is redirected,
 * for example a break starting at 60000 gives 60003.
 */
internal const val AD_START_SEEK_OFFSET = 3

// Keeps the ad breaks that overlap an ad break the live stream info reports.
private fun List<SeekHandlerAdBreak>.filterAdBreaksByLiveOverlap(liveAdBreaks: List<SeekHandlerAdBreak>) =
    filter { adBreak -> liveAdBreaks.any { it.start < adBreak.end && adBreak.start < it.end } }

/**
 * The caller passes its canSkipAd result as the already-played flag.
 */
private fun SeekHandlerAdBreak.toNonInsertedVideoAd(isAlreadyPlayed: Boolean) = NonInsertedVideoAd(tag, isAlreadyPlayed)

/**
 * Gives null without a session id, so emitSeek then emits nothing.
 */
private fun SeekHandlerPlaybackData.toLiveStreamSeekPlaybackAction(positionMs: Long): PlaybackAction? =
    sessionId?.let { PlaybackAction.LiveStreamSeek(assetId, positionMs, it) }

/**
 * Gives null without a session id; a LIVE seek uses a content duration of 0 when none is known.
 */
private fun SeekHandlerPlaybackData.toSeekPointPlaybackAction(seekPoint: SeekPoint): PlaybackAction? =
    sessionId?.let { sessionId ->
        when (seekPoint) {
            SeekPoint.START -> PlaybackAction.SeekToStart(assetId, sessionId)
            SeekPoint.LIVE -> PlaybackAction.SeekToLive(assetId, contentDurationMs ?: 0, sessionId)
        }
    }

/**
 * Only StreamSwitchSeek and ToPosition yield a pending seek; a null result makes
 * handleSeekingPastAdBreak return DefaultPosition.
 */
private fun LiveSeekResult.toPendingStreamSeek(initialStartTimeMsEpoch: Long?): PendingStreamSeek? {
    return when (this) {
        LiveSeekResult.DefaultPosition -> {
            null
        }

        is LiveSeekResult.ToSeekPoint -> {
            null
        }

        is LiveSeekResult.StreamSwitchSeek -> {
            // Copied into a local so that the null check below covers it.
            val playheadMs = playheadMs
            PendingStreamSeek(
                stream = stream,
                realTimeMsEpoch = if (playheadMs != null && initialStartTimeMsEpoch != null) {
                    initialStartTimeMsEpoch + playheadMs
                } else {
                    null
                },
                fallbackTimeMs = playheadMs,
            )
        }

        is LiveSeekResult.ToPosition -> {
            PendingStreamSeek(stream = null, realTimeMsEpoch = null, fallbackTimeMs = playheadMs)
        }
    }
}

// Compares against the wall-clock epoch when both sides have one, otherwise against the stream position.
private fun checkIfBeforeAdBreak(adBreak: SeekHandlerAdBreak, currentRealTimeMsEpoch: Long?, currentStreamTimeMs: Long) =
    if (currentRealTimeMsEpoch != null && adBreak.startEpoch != null) {
        currentRealTimeMsEpoch < adBreak.startEpoch.inWholeMilliseconds
    } else {
        currentStreamTimeMs < adBreak.start.inWholeMilliseconds
    }

// Compares against the wall-clock epoch when both sides have one, otherwise against the stream position.
private fun checkIfAdBreakEnded(adBreak: SeekHandlerAdBreak, currentRealTimeMsEpoch: Long?, currentStreamTimeMs: Long) =
    if (currentRealTimeMsEpoch != null && adBreak.endEpoch != null) {
        currentRealTimeMsEpoch >= adBreak.endEpoch.inWholeMilliseconds
    } else {
        currentStreamTimeMs >= adBreak.end.inWholeMilliseconds
    }

/**
 * Takes the initial stream info, playback data and stream type through callbacks and handlers,
 * which it reads on each use. It exposes ad, immunity, seek and action flows that all run in its
 * own lifecycle scope.
 */
internal class SsaiSessionHandler(
    ssaiStreamInfo: SsaiStreamInfo,
    videoService: VideoService,
    initialSeenAdBreaksBeforeMsStream: Long?,
    parentLifecycle: Lifecycle,
    private val streamInfoUrl: String?,
    private val adsEnabled: Boolean,
    private val skipPlayedAds: StateFlow<Boolean>,
    private val startWithAdImmunity: Boolean,
    private val adImmunityTimeMs: Long?,
    private val getPositionRelationToLiveWindow: (positionMsEpoch: Long, windowStart: Long) -> WindowComparisonResult?,
    private val seekHandlerPlaybackData: () -> SeekHandlerPlaybackData?,
    private val streamTypeHandler: StreamTypeHandler,
    overrideAdBreaks: Flow<List<SeekHandlerAdBreak>?>,
) {
    /**
     * Ticker that publishes the remaining immunity; starting it again cancels the previous one.
     */
    internal var adImmunityUpdateJob: Job? = null

    /**
     * Holds the ad break polling loop; startCheckOngoingAdBreakJob cancels the previous loop
     * before launching a new one.
     */
    internal var checkFinishedAdBreaksForImmunityJob: Job? = null

    /**
     * Break the playhead is in. The poll loop sets it on entry and clears it on end or on moving
     * before the break, and every seek clears it too.
     */
    private var ongoingAdBreak: SeekHandlerAdBreak? = null

    /**
     * Seek to run after a break that a forward seek must play first; it is consumed once, and any
     * new seek clears it.
     */
    private var pendingSeekAfterAdBreak: PendingSeekAfterAdBreak? = null

    val isLive: Boolean = ssaiStreamInfo.isLive

    /**
     * Own lifecycle around the parent, so that destroy can end this handler's scope separately.
     */
    internal val lifecycle =
        DestroyableLifecycleWrapper(parentLifecycle)
    private val coroutineScope = lifecycle.lifecycleScope

    /**
     * Refreshed stream info exists only for live streams; VOD keeps the initial info.
     */
    private val streamInfoRefreshHandler: StreamInfoRefreshHandler? = if (isLive) {
        StreamInfoRefreshHandler(ssaiStreamInfo, streamInfoUrl, videoService, lifecycle.lifecycle)
    } else {
        null
    }

    /**
     * For VOD this stays fixed at the initial stream info.
     */
    private val streamInfo: StateFlow<SsaiStreamInfo?> = streamInfoRefreshHandler
        ?.streamInfo
        ?: MutableStateFlow<SsaiStreamInfo?>(ssaiStreamInfo)

    /**
     * If override breaks are non-empty and the stream reports breaks, only the override breaks
     * overlapping a reported one are kept. Example: override 0–30 s and 60–90 s with a reported
     * 65–80 s keeps 60–90 s. Overlap is strict, so 0–30 s does not overlap 30–40 s.
     */
    private val adBreaksFlow: StateFlow<List<SeekHandlerAdBreak>> = combine(
        overrideAdBreaks,
        streamInfoRefreshHandler?.streamInfo?.map { it?.adBreaks } ?: flowOf(ssaiStreamInfo.adBreaks),
    ) { overrideAdBreaks, adBreaks ->
        when {
            adBreaks != null && !overrideAdBreaks.isNullOrEmpty() -> {
                overrideAdBreaks.filterAdBreaksByLiveOverlap(adBreaks)
            }
            overrideAdBreaks?.isNotEmpty() == true -> overrideAdBreaks
            adBreaks != null -> adBreaks
            else -> emptyList()
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = emptyList())

    private val adBreaks: List<SeekHandlerAdBreak>
        get() = adBreaksFlow.value

    /**
     * Null for live streams; updateVodPlayheadDuration replaces it for VOD.
     */
    private var vodDurationMs: Long? = ssaiStreamInfo.durationMs?.takeUnless { isLive }

    /**
     * Starts false until the mapping has run, even though the initial info is non-null.
     */
    val isStreamInfoAvailable = streamInfo.map { it != null }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = false)

    private val currentStreamSwitchType: StreamSwitchType?
        get() = streamTypeHandler.streamInfo.value.streamSwitchType

    private val seekOnlyToOriginStream
        get() = streamInfo.value?.seekOnlyToOriginStream(isLive) == true

    /**
     * Markers come from stream info only, so override ad breaks do not change them.
     */
    val upcomingAdBreaks: StateFlow<List<InternalAdBreakMarker>> = AdBreakMarkersFlow(streamInfo)
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = emptyList())

    /**
     * Ad shown to the player for the current break; its seen flag is refreshed by
     * updateHasSeenCurrentAd.
     */
    private val _nonInsertedVideoAd = MutableStateFlow<NonInsertedVideoAd?>(null)
    val nonInsertedVideoAd: StateFlow<NonInsertedVideoAd?> = _nonInsertedVideoAd

    /**
     * Only grows during the session; adding a tag twice leaves the set unchanged.
     */
    private val _seenAdBreakTags = MutableStateFlow<Set<Long>>(emptySet())
    val seenAdBreakTags: StateFlow<Set<Long>> = _seenAdBreakTags

    /**
     * The immunity window starts here when requested, and restarts after an unskippable break ends
     * and after a pending seek finishes.
     */
    private var adImmunityStartTimeMs: Long? = if (startWithAdImmunity) {
        System.currentTimeMillis()
    } else {
        null
    }

    private val mutableAdImmunityRemainingMs: MutableStateFlow<Long?> = MutableStateFlow(null)

    val adImmunityRemainingMs: StateFlow<Long?> =
        mutableAdImmunityRemainingMs

    /**
     * Has no replay or buffer, so actions emitted while nothing collects are dropped; they are
     * emitted from launched coroutines so callers do not suspend.
     */
    private val _playbackAction = MutableSharedFlow<PlaybackAction>()
    val playbackAction: Flow<PlaybackAction> = _playbackAction

    val streamStartTimeMsEpoch: StateFlow<Long?> = streamInfo.map { it?.liveStreamInfo?.startTimeMsEpoch }
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = null)

    val isEnded: StateFlow<Boolean?> = streamInfo
        .map { it?.ended }
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Replays the last skip request to a new collector.
     */
    private val _requestedSeek = MutableSharedFlow<LiveSeekResult>(replay = 1)
    val requestedSeek: Flow<LiveSeekResult> = _requestedSeek

    /**
     * Runs after the properties above, so both loops see an initialised ad break flow.
     */
    init {
        coroutineScope.launch {
            launch { startCheckOngoingAdBreakJob() }
            launch { startAdImmunityUpdateJob() }
        }
        // Uses the initial stream info's breaks, not the override list; e.g. with 120000, breaks
        // starting at 0 and 90000 count as seen but one at 300000 does not.
        if (initialSeenAdBreaksBeforeMsStream != null) {
            // ad breaks starting before the given stream position count as already seen
            for (adBreak in ssaiStreamInfo.adBreaks) {
                if (adBreak.start.inWholeMilliseconds < initialSeenAdBreaksBeforeMsStream) {
                    onAdbreakSeen(adBreak.tag)
                }
            }
            updateHasSeenCurrentAd()
        }
    }

    private fun getCurrentPlayheadMs(): Long? = seekHandlerPlaybackData()?.playheadMs

    /**
     * False when playback data is missing.
     */
    private fun getCanSkipAds(): Boolean = seekHandlerPlaybackData()?.canSkipAds == true

    /**
     * A known VOD duration wins. Live info with a refresh handler derives the full duration from
     * the last load time, and any other info uses its own durationMs.
     */
    fun getCurrentFullDurationMs(): Long? = vodDurationMs ?: streamInfo.value?.let {
        if (it.isLive && streamInfoRefreshHandler != null) {
            it.contentFullDurationMs(
                streamInfoUrl,
                streamInfoRefreshHandler.currentStreamInfoLoadTimeMsEpoch,
            )
        } else {
            it.durationMs
        }
    }

    /** Only applies to VOD; live durations come from the stream info. */
    fun updateVodPlayheadDuration(durationMs: Long) {
        if (!isLive) vodDurationMs = durationMs
    }

    /**
     * Gives the configured immunity minus the time elapsed since it started. Example: 60000 with
     * 45000 elapsed gives 15000, and 61000 elapsed gives null. It is null when immunity is not
     * configured, not started or over.
     */
    private fun getCurrentAdImmunityRemainingMs(): Long? = adImmunityTimeMs?.let {
        adImmunityStartTimeMs?.let { start ->
            val elapsed = System.currentTimeMillis() - start
            elapsed.milliseconds.inWholeMilliseconds
        } ?.let { timePassed -> (it - timePassed).takeIf { it > 0 } }
    }

    /**
     * Maps the playhead through the stream info first, and falls back to the playback data's epoch
     * position when the playhead or mapping is missing.
     */
    private fun getCurrentRealTimeMsEpoch(): Long? {
        return getCurrentPlayheadMs()
            ?.let { playheadMs ->
                streamInfo.value?.toRealTimeMsEpoch(playheadMs)
            }
            ?: seekHandlerPlaybackData()?.positionEpoch?.inWholeMilliseconds
    }

    // if ads are disabled we're always in immunity
    private fun isAdImmunity(): Boolean =
        !adsEnabled || (
            adImmunityTimeMs != null && (adImmunityStartTimeMs != null && System.currentTimeMillis() - adImmunityStartTimeMs!! < adImmunityTimeMs)
        )

    private fun onAdbreakSeen(tag: Long) {
        Timber.d("onAdBreakSeen: $tag")
        _seenAdBreakTags.update { it + tag }
    }

    /**
     * The first value appears 200 ms after starting; until then the published remaining time stays
     * as it was.
     */
    internal fun startAdImmunityUpdateJob() {
        adImmunityUpdateJob?.cancel()
        adImmunityUpdateJob = coroutineScope.launch {
            delay(200)
            while (true) {
                mutableAdImmunityRemainingMs.value = getCurrentAdImmunityRemainingMs()
                delay(200)
            }
        }
    }

    /**
     * One looping coroutine tracks entry into and exit from ad breaks. requestedSeekPastAdBreak
     * lives across iterations and holds the break a skip was requested for. A lookup matching it
     * is treated as no match, which also resets it.
     */
    internal fun startCheckOngoingAdBreakJob() {
        var requestedSeekPastAdBreak: SeekHandlerAdBreak? = null
        checkFinishedAdBreaksForImmunityJob?.cancel()
        checkFinishedAdBreaksForImmunityJob = coroutineScope.launch {
            while (true) {
                val playheadMs = getCurrentPlayheadMs()
                val realTimeEpoch = getCurrentRealTimeMsEpoch()
                // Without a playhead nothing is checked; the loop just waits for the next tick.
                if (playheadMs == null) {
                    delay(AD_BREAK_CHECK_INTERVAL_MS)
                    continue
                }
                val currentOngoingAdBreak = ongoingAdBreak
                if (currentOngoingAdBreak == null) {
                    // look slightly (200 ms) ahead for an ad break starting at the current position
                    val captured = adBreaks.getAdBreak(
                        realTimeMsEpoch = realTimeEpoch?.plus(200)?.milliseconds,
                        streamTime = (playheadMs + 200).milliseconds,
                    )?.takeIf { it != requestedSeekPastAdBreak }
                    if (captured != null) {
                        val canSkipAd = captured.canSkipAd(getCanSkipAds(), isAdImmunity(), seenAdBreakTags.value)
                        Timber.d("Ad break started at utc: ${System.currentTimeMillis()} stream time: $playheadMs ad break: $captured can skip: $canSkipAd can skip ads: ${getCanSkipAds()} is immunity: ${isAdImmunity()} isSeen: ${captured.tag in seenAdBreakTags.value}")
                        // Set even when the break is skipped, so the end or before checks still
                        // run and a skipped break is marked seen once the playhead passes its end.
                        ongoingAdBreak = captured
                        // Skipping needs both the skip-played-ads setting and canSkipAd, and it
                        // requests a seek to the break end. Otherwise the ad is published only
                        // when ads are enabled.
                        if (skipPlayedAds.value && canSkipAd) {
                            Timber.d("Skipping ad break: ${captured.tag}, time: $playheadMs, ad breaks: $adBreaks")
                            requestedSeekPastAdBreak = captured
                            _requestedSeek.emit(LiveSeekResult.ToPosition(captured.end.inWholeMilliseconds))
                        } else if (adsEnabled) {
                            _nonInsertedVideoAd.value = captured.toNonInsertedVideoAd(canSkipAd)
                        }
                    } else {
                        requestedSeekPastAdBreak = null
                    }
                } else {
                    // an ad break is ongoing: check whether it has ended or we've moved back before it
                    val isAdBreakEnded = checkIfAdBreakEnded(
                        adBreak = currentOngoingAdBreak,
                        currentRealTimeMsEpoch = realTimeEpoch,
                        currentStreamTimeMs = playheadMs,
                    )

                    // canSkipAd is evaluated before this tag is added to the seen set. If it
                    // fails, a fresh immunity window starts now.
                    if (isAdBreakEnded) {
                        if (!currentOngoingAdBreak.canSkipAd(
                                getCanSkipAds(),
                                isAdImmunity(),
                                seenAdBreakTags.value,
                            )
                        ) {
                            adImmunityStartTimeMs = System.currentTimeMillis()
                        }
                        onAdbreakSeen(currentOngoingAdBreak.tag)
                        ongoingAdBreak = null
                        _nonInsertedVideoAd.value = null
                        Timber.d("Ad break ended, start ad immunity at: $adImmunityStartTimeMs")
                    } else if (checkIfBeforeAdBreak(
                            adBreak = currentOngoingAdBreak,
                            currentRealTimeMsEpoch = realTimeEpoch,
                            currentStreamTimeMs = playheadMs,
                        )
                    ) {
                        Timber.d("We're no longer in the ad break")
                        ongoingAdBreak = null
                        _nonInsertedVideoAd.value = null
                    }
                }
                delay(AD_BREAK_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * Null until stream info is available.
     */
    fun toStreamTimeMs(timeMsEpoch: Long) = streamInfo.value?.toStreamTimeMs(timeMsEpoch)

    /**
     * Only for live streams that are not already on the origin stream. A playhead before the live
     * window switches to the origin stream at the same position; an unknown window gives null.
     */
    fun handleContentResumed(): LiveSeekResult? {
        if (!isLive) {
            return null
        }
        if (currentStreamSwitchType == StreamSwitchType.ORIGIN) {
            return null
        }
        val currentTimeMsStream = getCurrentPlayheadMs() ?: return null
        // if we get time which is before the start time of the live stream,
        // we need to switch to the origin stream
        return when (getStreamSwitchComparisonResult(currentTimeMsStream)) {
            WindowComparisonResult.BEFORE -> {
                return LiveSeekResult.StreamSwitchSeek(StreamSwitchType.ORIGIN, currentTimeMsStream)
            }
            else -> null
        }
    }

    /**
     * Example: a target of 800 on a live stream that is not already on the start stream gives
     * true.
     */
    private fun shouldLiveSeekToStart(
        isLive: Boolean,
        seekPlayheadMs: Long,
        currentLiveStream: StreamSwitchType?,
    ) =
        seekPlayheadMs < SEEK_STREAM_SWITCH_THRESHOLD_MS && isLive && currentLiveStream != StreamSwitchType.START

    /**
     * Example: duration 3600000 with a target of 3599500 or 3600700 differs by under 1000, so both
     * give true.
     */
    private fun shouldLiveSeekToLive(
        isLive: Boolean,
        seekPlayheadMs: Long,
        durationMs: Long,
        currentLiveStream: StreamSwitchType?,
    ) =
        isLive && abs(durationMs - seekPlayheadMs) < SEEK_STREAM_SWITCH_THRESHOLD_MS && currentLiveStream != StreamSwitchType.LIVE

    /**
     * Leaves the target unchanged when ads can be skipped, when the break at the target was seen,
     * or during immunity. Otherwise it snaps to just after the start of the break containing the
     * target; e.g. a break 60000–90000 with target 75000 gives 60003.
     */
    private fun seekTimePastAdBreaksMs(seekTimeMs: Long): Long {
        val ongoingAdBreak = adBreaks.getAdBreakAt(seekTimeMs.milliseconds)
        val isSeen = seenAdBreakTags.value.any { it == ongoingAdBreak?.tag }
        return if (getCanSkipAds() || isSeen || isAdImmunity()) {
            seekTimeMs
        } else {
            // non skippable and non immune ad: land just after the start of the ad break
            // that the seek target falls inside
            val overlappingAdBreak = adBreaks.find {
                seekTimeMs < it.end.inWholeMilliseconds && it.start.inWholeMilliseconds <= seekTimeMs
            }
            overlappingAdBreak?.start?.inWholeMilliseconds?.plus(AD_START_SEEK_OFFSET) ?: seekTimeMs
        }
    }

    /**
     * Decides how to seek to the given stream position: a position seek within the active
     * stream, a switch to the origin stream or a seek to the default position.
     */
    private fun seekTo(seekPlayheadMs: Long): LiveSeekResult {
        // Without a live start time this is null, so a non-origin stream falls to the
        // origin-switch case below.
        val streamSwitchComparisonResult = getStreamSwitchComparisonResult(seekPlayheadMs)
        return when {
            // Prism live always seeks by position, and origin-only streams always switch to the
            // origin stream.
            streamTypeHandler.isPrismLive -> LiveSeekResult.ToPosition(seekPlayheadMs)
            seekOnlyToOriginStream -> LiveSeekResult.StreamSwitchSeek(StreamSwitchType.ORIGIN, seekPlayheadMs)
            // target is ahead of the live window while on the live stream: go to the default position
            currentStreamSwitchType == StreamSwitchType.LIVE &&
                streamSwitchComparisonResult == WindowComparisonResult.AFTER -> LiveSeekResult.DefaultPosition
            // target is outside the active stream's window: switch to the origin stream
            currentStreamSwitchType != StreamSwitchType.ORIGIN &&
                streamSwitchComparisonResult != WindowComparisonResult.INSIDE ->
                LiveSeekResult.StreamSwitchSeek(StreamSwitchType.ORIGIN, seekPlayheadMs)
            else -> LiveSeekResult.ToPosition(seekPlayheadMs)
        }
    }

    /**
     * Null when no live window start is known.
     */
    private fun getStreamSwitchComparisonResult(playheadMs: Long) =
        streamInfo.value?.liveStreamInfo?.startTimeMsEpoch?.let { windowStart ->
            getPositionRelationToLiveWindow(
                playheadMs,
                windowStart,
            )
        }

    /**
     * Every call first drops the ongoing break and any pending seek, even when it then returns
     * null for missing playback data. canSkip refers to the break at the target, not to breaks
     * passed on the way.
     */
    fun handleSeek(seekPlayheadMs: Long): LiveSeekResult? {
        clearOngoingAdBreak()
        val ongoingAdBreak = adBreaks.getAdBreakAt(seekPlayheadMs.milliseconds)
        val isSeen = seenAdBreakTags.value.any { it == ongoingAdBreak?.tag }
        val canSkip = getCanSkipAds() || isSeen || isAdImmunity()
        val playbackData = seekHandlerPlaybackData() ?: return null
        val playheadMs = playbackData.playheadMs ?: return null
        // seeking close to the start of a live stream goes to the start stream
        if (shouldLiveSeekToStart(isLive, seekPlayheadMs, currentStreamSwitchType)) {
            return handleSeekPoint(SeekPoint.START)
        }
        if (playbackData.contentDurationMs != null
            && shouldLiveSeekToLive(
                isLive,
                seekPlayheadMs,
                playbackData.contentDurationMs,
                currentStreamSwitchType,
            )
        ) {
            return handleSeekPoint(SeekPoint.LIVE)
        }
        // check if we're seeking past any ad breaks
        val skippedAdBreakEndMs = seekTimePastAdBreaksMs(seekPlayheadMs)
        // A break at the target is ignored only if it starts at 0 and was already seen, such as a
        // seen pre-roll.
        val adBreakStart = adBreaks
            .getAdBreakAt(seekPlayheadMs.milliseconds)
            ?.takeIf {
                it.start.inWholeMilliseconds > 0 || it.tag !in seenAdBreakTags.value
            }
        // Also covers a seek to the current position.
        if (seekPlayheadMs <= playheadMs) {
            // seeking backwards into an ad break that can't be skipped:
            // go 10 seconds before the ad break start
            if (adBreakStart != null && !getCanSkipAds()) {
                // Applies to seen breaks too unless ads can be skipped. Example: a break start of
                // 600000 gives 590000, while 4000 gives 0, which goes to the start stream on live.
                val seekToMs = max(0, adBreakStart.start.inWholeMilliseconds - SEEK_BACKWARDS_BEFORE_AD_BREAK_MS)
                return if (shouldLiveSeekToStart(isLive, seekToMs, currentStreamSwitchType)) {
                    handleSeekPoint(SeekPoint.START)
                } else {
                    emitSeek(seekToMs)
                    seekTo(seekToMs)
                }
            }
            emitSeek(skippedAdBreakEndMs)
            return seekTo(skippedAdBreakEndMs)
        }
        // find an unseen ad break between the current position and the seek target
        val skippedAdBreak = adBreaks.getSkippedAdBreak(
            startTime = playheadMs.milliseconds,
            endTime = skippedAdBreakEndMs.milliseconds,
            seenAdBreakTags = seenAdBreakTags.value,
            isAdImmunity = isAdImmunity(),
            adsEnabled = adsEnabled,
        )

        // Emitted before deciding, so the action carries the target even when a break must play
        // first.
        emitSeek(skippedAdBreakEndMs)

        // A break found between playhead and target plays first unless the target's break is
        // skippable.
        return if (skippedAdBreak != null && !canSkip) {
            // play the skipped ad break first and seek to the target once it has ended
            if (streamTypeHandler.isPrismLive) {
                // On Prism live a pending seek is stored only when the target is not inside a
                // break itself.
                if (adBreakStart == null) {
                    pendingSeekAfterAdBreak = PendingSeekAfterAdBreak(
                        seekAfterAdBreakTimeMs = LiveSeekResult.ToPosition(skippedAdBreakEndMs),
                        adBreakTag = skippedAdBreak.tag,
                        ongoingAdBreakEndMsStream = skippedAdBreak.end.inWholeMilliseconds,
                        ongoingAdBreakEndMsEpoch = skippedAdBreak.endEpoch?.inWholeMilliseconds,
                    )
                }
                LiveSeekResult.ToPosition(skippedAdBreak.start.inWholeMilliseconds)
            } else {
                pendingSeekAfterAdBreak = PendingSeekAfterAdBreak(
                    seekAfterAdBreakTimeMs = LiveSeekResult.StreamSwitchSeek(StreamSwitchType.ORIGIN, skippedAdBreakEndMs),
                    adBreakTag = skippedAdBreak.tag,
                    ongoingAdBreakEndMsStream = skippedAdBreak.end.inWholeMilliseconds,
                    ongoingAdBreakEndMsEpoch = streamInfo.value?.toRealTimeMsEpoch(skippedAdBreak.end.inWholeMilliseconds),
                )
                LiveSeekResult.StreamSwitchSeek(StreamSwitchType.ORIGIN, skippedAdBreak.start.inWholeMilliseconds)
            }
        } else {
            seekTo(skippedAdBreakEndMs)
        }
    }

    /** Waits until the ongoing ad break has ended and then executes the pending seek
     * after ad break. */
    suspend fun handlePendingSeekAfterAdBreak(
        waitingForAdBreakToEnd: (Boolean) -> Unit,
    ): LiveSeekResult? {
        // The pending seek is cleared before waiting, so a second call made during the wait
        // returns null. The callback reports true while waiting and false after.
        val pendingSeek = pendingSeekAfterAdBreak ?: return null
        waitingForAdBreakToEnd(true)
        pendingSeekAfterAdBreak = null
        return handleSeekingPastAdBreak(
            pendingSeek.seekAfterAdBreakTimeMs,
            pendingSeek.adBreakTag,
            pendingSeek.ongoingAdBreakEndMsEpoch,
            pendingSeek.ongoingAdBreakEndMsStream,
        ).also {
            waitingForAdBreakToEnd(false)
        }
    }

    /**
     * Emits a seek point action unless only the origin stream is seekable. Prism live returns
     * ToSeekPoint; other streams switch streams with no position. In origin-only mode START maps
     * to the start stream and LIVE to the origin stream.
     */
    fun handleSeekPoint(seekPoint: SeekPoint): LiveSeekResult {
        clearOngoingAdBreak()

        if (!seekOnlyToOriginStream) {
            val playbackData = seekHandlerPlaybackData()
            if (playbackData != null) {
                val playbackAction = playbackData.toSeekPointPlaybackAction(seekPoint)
                playbackAction?.let { coroutineScope.launch { _playbackAction.emit(it) } }
            }
        }
        return if (streamTypeHandler.isPrismLive) {
            return LiveSeekResult.ToSeekPoint(seekPoint = seekPoint)
        } else {
            LiveSeekResult.StreamSwitchSeek(
                when {
                    seekOnlyToOriginStream && seekPoint == SeekPoint.START -> StreamSwitchType.START
                    seekOnlyToOriginStream -> StreamSwitchType.ORIGIN
                    seekPoint == SeekPoint.START -> StreamSwitchType.START
                    seekPoint == SeekPoint.LIVE -> StreamSwitchType.LIVE
                    else -> StreamSwitchType.ORIGIN
                },
                null,
            )
        }
    }

    /**
     * Stops stream info refreshing, then ends the lifecycle that owns every coroutine launched
     * here.
     */
    fun destroy() {
        streamInfoRefreshHandler?.destroy()
        lifecycle.destroy()
    }

    private fun clearOngoingAdBreak() {
        pendingSeekAfterAdBreak = null
        ongoingAdBreak = null
        _nonInsertedVideoAd.value = null
    }

    /**
     * Emits nothing without playback data or a session id.
     */
    private fun emitSeek(positionMs: Long) {
        val playbackData = seekHandlerPlaybackData() ?: return
        val playbackAction = playbackData.toLiveStreamSeekPlaybackAction(positionMs)
        playbackAction?.let { coroutineScope.launch { _playbackAction.emit(it) } }
    }

    /**
     * Waits for the break to end, then marks it seen and restarts immunity before resolving the
     * stored seek. The first check always fails because the initial epoch starts null, so it waits
     * at least one interval. Without an end epoch or a current epoch, it stops once the playhead
     * reaches the break's stream end.
     */
    private suspend fun handleSeekingPastAdBreak(
        seekAfterAdBreakTimeMs: LiveSeekResult,
        adBreakTag: Long,
        ongoingAdBreakEndMsEpoch: Long?,
        ongoingAdBreakEndMsStream: Long,
    ): LiveSeekResult {
        // poll until the end of the ad break has been reached
        var initialRealTimeMsEpoch: Long? = null
        while (!isPastAdBreak(getCurrentRealTimeMsEpoch(), initialRealTimeMsEpoch, ongoingAdBreakEndMsEpoch)) {
            if (ongoingAdBreakEndMsEpoch == null || getCurrentRealTimeMsEpoch() == null) {
                val currentPlayheadMs = getCurrentPlayheadMs()
                if (currentPlayheadMs != null && currentPlayheadMs >= ongoingAdBreakEndMsStream) break
            }
            delay(AD_BREAK_CHECK_INTERVAL_MS)
            initialRealTimeMsEpoch = initialRealTimeMsEpoch ?: getCurrentRealTimeMsEpoch()
        }

        // ad break ended, now seek to the requested position
        val liveStartTimeMsEpoch = streamInfo.value?.liveStreamInfo?.startTimeMsEpoch
        val pendingSeek = seekAfterAdBreakTimeMs.toPendingStreamSeek(liveStartTimeMsEpoch)
        onAdbreakSeen(adBreakTag)
        updateHasSeenCurrentAd()
        adImmunityStartTimeMs = System.currentTimeMillis()
        return when {
            pendingSeek?.stream != null -> {
                val streamStartTimeMsEpoch = streamInfo.value?.liveStreamInfo?.startTimeMsEpoch
                // The real time stored from the start time is converted back using the start time
                // read now.
                val positionMs = pendingSeek.getTimeMs(streamStartTimeMsEpoch)
                LiveSeekResult.StreamSwitchSeek(pendingSeek.stream, positionMs)
            }
            pendingSeek?.fallbackTimeMs != null -> {
                LiveSeekResult.ToPosition(pendingSeek.fallbackTimeMs)
            }
            else -> {
                LiveSeekResult.DefaultPosition
            }
        }
    }

    /**
     * Gives false while any value is null, which includes the first check of each wait, and true
     * once the current epoch reaches the end epoch.
     */
    private fun isPastAdBreak(
        currentRealTimeMsEpoch: Long?,
        initialRealTimeMsEpoch: Long?,
        ongoingAdBreakEndMsEpoch: Long?,
    ): Boolean {
        if (initialRealTimeMsEpoch == null) {
            return false
        }
        if (currentRealTimeMsEpoch == null) {
            return false
        }
        if (ongoingAdBreakEndMsEpoch == null) {
            return false
        }
        if (currentRealTimeMsEpoch >= ongoingAdBreakEndMsEpoch) {
            Timber.d("Ad break end, currentStreamTimeMs: ${currentRealTimeMsEpoch.milliseconds.formatEpochTimestamp()} ongoingAdBreakEndMsStream: ${ongoingAdBreakEndMsEpoch.milliseconds.formatEpochTimestamp()} hit ad break end: ${currentRealTimeMsEpoch >= ongoingAdBreakEndMsEpoch} ",)
            return true
        }
        return false
    }

    /**
     * Rechecks the shown ad's seen flag against the seen set; no ad stays null.
     */
    private fun updateHasSeenCurrentAd() = _nonInsertedVideoAd
        .update {
            it?.copy(isSeen = seenAdBreakTags.value.contains(it.tag))
        }
}
