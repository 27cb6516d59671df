/*
 * Runs a live-stream playback session. It keeps the stream info fresh, watches the playback
 * position for server-side ad breaks, and turns user seeks into switches between the origin, live
 * and start stream variants. Two coroutines start in init. One reloads streamInfo every five
 * seconds; the other polls the position each second and publishes ongoingAdState. Both handleSeek
 * overloads clear any ad in progress and may land on an unseen ad break's start, then arm a
 * pending seek that fires after the break. State is shared through ongoingAdBreak, the seen-break
 * set, the immunity start time and the pending job. Every coroutine runs in the scope of the
 * wrapped lifecycle that destroy() ends.
 */
package se.tv4.nordicplayer.player.live

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.AdBreak
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdSource
import se.tv4.nordicplayer.ads.AdState
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.UpcomingAdBreak
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.video.LiveStreamInfo
import se.tv4.nordicplayer.video.LiveStreamInfoAdBreak
import se.tv4.nordicplayer.video.LiveStreamVariant
import se.tv4.nordicplayer.video.PlayVideo
import timber.log.Timber

/**
 * A null adImmunityTimeMs means immunity never engages while ads are enabled; with ads disabled
 * every ad break counts as immune.
 */
internal class LiveSeekSessionHandler(
    private val initialLiveStream: LiveStreamVariant,
    streamInfoUrl: String,
    liveStreamInfo: LiveStreamInfo,
    videoService: VideoService,
    val adsEnabled: Boolean,
    private val adImmunityTimeMs: Long?,
    private val localPlayer: LocalPlayer,
    parentLifecycle: Lifecycle,
) {
    /**
     * All coroutines below run in this wrapper's lifecycleScope, and destroy() calls destroy on
     * the wrapper.
     */
    private val lifecycle = DestroyableLifecycleWrapper(parentLifecycle)
    private val coroutineScope = lifecycle.lifecycleScope

    /**
     * Starts with the info passed in and is replaced on each refresh. Seekable duration, live edge
     * and ad break lookups all read it.
     */
    val streamInfo = MutableStateFlow<LiveStreamInfo?>(liveStreamInfo)
    private val _ongoingAdState = MutableStateFlow<AdState?>(null)
    val ongoingAdState = _ongoingAdState as StateFlow<AdState?>
    /**
     * Lazily means mapping starts at the first collector, and readers see an empty list until
     * then.
     */
    val upcomingAdBreaks: StateFlow<List<UpcomingAdBreak>> = mapStreamInfoToUpcomingAdBreaks(streamInfo, this)
        .stateIn(coroutineScope, SharingStarted.Lazily, emptyList())

    /**
     * The ad break the position poller saw playing back, or null when none is active. Only the
     * poller and clearOngoingAdBreak change it.
     */
    private var ongoingAdBreak: LiveStreamInfoAdBreak? = null
    /**
     * The wall-clock time of the last info load, used to extend the loaded duration and live edge
     * by the time elapsed since.
     */
    private var currentStreamInfoLoadTimeMsEpoch: Long = System.currentTimeMillis()
    private var pauseStartTime: Long? = null
    /**
     * Sums the time of every pause. It is only reset when a long pause forces a switch to the
     * origin stream.
     */
    private var pauseTimeAccumulation = 0L
    /**
     * Ad breaks are keyed by their epoch start time. A break in this set is skipped by the poller
     * on origin and never forced again by a forward seek.
     */
    private val seenAdBreaksStartMsEpoch = mutableSetOf<Long>()
    /**
     * Starts at construction, so the immunity window also covers the start of the session.
     */
    private var adImmunityStartTimeMs: Long? = System.currentTimeMillis()
    private var pendingSeekAfterAdBreakJob: Job? = null

    init {
        coroutineScope.launch {
            // The first wait comes before the first load because the constructor already supplied
            // current info.
            delay(INFO_REFRESH_INTERVAL_MS)
            while (true) {
                // The load runs on the IO dispatcher; the load time is stamped only after the new
                // value is stored.
                streamInfo.value = withContext(Dispatchers.IO) {
                    loadStreamInfo(videoService, streamInfoUrl)
                }
                currentStreamInfoLoadTimeMsEpoch = System.currentTimeMillis()
                delay(INFO_REFRESH_INTERVAL_MS)
            }
        }

        coroutineScope.launch {
            // Polls the position once per second; nothing happens while the player reports no
            // position.
            while (true) {
                val currentSeekableTimeMs = getCurrentStreamTimeMs()
                if (currentSeekableTimeMs != null) {
                    val ongoingAdBreak = ongoingAdBreak
                    if (ongoingAdBreak == null) {
                        val adBreak = getAdBreakAt(currentSeekableTimeMs)
                        if (adBreak != null) {
                            Timber.d("Ad break started at utc: ${System.currentTimeMillis()} stream time: $currentSeekableTimeMs ad break: $adBreak")
                        }
                        // Skipping needs the origin variant, where stream-time seeks apply. For
                        // example, a break from 60000 to 90000 met at 61000 while immune seeks
                        // straight to 90000, and ongoingAdBreak stays null.
                        if (adBreak != null
                            && (isAdImmunity() || seenAdBreaksStartMsEpoch.contains(adBreak.adStartTimeMsEpoch))
                            && getCurrentLiveStream() == LiveStreamVariant.ORIGIN
                        ) {
                            Timber.d("Skip upcoming ad break as ad immunity is engaged")
                            val seekTimeAfterAdBreak = adBreak.adEndTimeMsStream
                            _ongoingAdState.value = null
                            localPlayer.seekDirectly(seekTimeAfterAdBreak)
                        } else {
                            // May store null when no break is at the position; ad state is
                            // published only when ads are enabled.
                            this@LiveSeekSessionHandler.ongoingAdBreak = adBreak
                            if (adBreak != null && adsEnabled) {
                                _ongoingAdState.value = adBreak.toAdState()
                            }
                        }
                    } else {
                        // Reaching the break's end marks it seen and restarts the immunity window.
                        if (currentSeekableTimeMs >= ongoingAdBreak.adEndTimeMsStream) {
                            adImmunityStartTimeMs = System.currentTimeMillis()
                            seenAdBreaksStartMsEpoch.add(ongoingAdBreak.adStartTimeMsEpoch)
                            this@LiveSeekSessionHandler.ongoingAdBreak = null
                            _ongoingAdState.value = null
                            Timber.d("Ad break ended, start ad immunity at: $adImmunityStartTimeMs")
                        } else {
                            // The position went back before the break, for example after a seek,
                            // so it is dropped without being marked seen.
                            if (currentSeekableTimeMs < ongoingAdBreak.adStartTimeMsStream) {
                                Timber.d("We're no longer in the ad break")
                                this@LiveSeekSessionHandler.ongoingAdBreak = null
                                _ongoingAdState.value = null
                            }
                        }
                    }
                }
                delay(AD_BREAK_END_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * For example, a loaded duration of 3600000 that was loaded 4000 ms ago gives 3604000.
     */
    fun getCurrentSeekableDurationMs(): Long? = streamInfo.value?.let {
        it.durationMs + getTimeSinceStreamInfoReloadMs()
    }

    /**
     * Falls back to the constructor's variant when there is no video or no playback options.
     */
    private fun getCurrentLiveStream() = (localPlayer.video.value as PlayVideo?)
        ?.playbackOptions?.usedLiveStreamVariant ?: initialLiveStream

    private fun getTimeSinceStreamInfoReloadMs() = System.currentTimeMillis() - currentStreamInfoLoadTimeMsEpoch

    /**
     * The live edge in stream time: for example, start 1000000, edge 1600000 and a reload 2000 ms
     * ago give 602000.
     */
    private fun getCurrentLiveEdgeTimeMs() = streamInfo.value?.let {
        it.liveEdgeTimeMsEpoch - it.startTimeMsEpoch + getTimeSinceStreamInfoReloadMs()
    }

    private fun getCurrentStreamTimeMs() = localPlayer.playbackPositionMs.value

    private fun isAdImmunity(): Boolean {
        if (!adsEnabled) return true
        if (adImmunityTimeMs == null) return false
        val immunityStartTimeMs = adImmunityStartTimeMs ?: return false
        // For example, with a 60000 window and a break that ended 30000 ms ago, immunity holds.
        return System.currentTimeMillis() - immunityStartTimeMs < adImmunityTimeMs
    }

    /**
     * Converts an epoch time to stream time by subtracting the stream's epoch start; null when no
     * info is loaded.
     */
    fun toStreamTimeMs(timeMsEpoch: Long) = streamInfo.value?.let {
        timeMsEpoch - it.startTimeMsEpoch
    }

    /**
     * A resume with no recorded pause start does nothing; the max guards against the clock moving
     * backwards.
     */
    fun handlePausedChanged(paused: Boolean) {
        if (paused) {
            pauseStartTime = System.currentTimeMillis()
        } else {
            pauseStartTime?.let {
                val previousPauseTime = max(0, System.currentTimeMillis() - it)
                pauseTimeAccumulation += previousPauseTime
                handlePauseTime(pauseTimeAccumulation)
                pauseStartTime = null
            }
        }
    }

    private fun handlePauseTime(pausedForMs: Long) {
        val currentLiveStream = getCurrentLiveStream()
        // Only non-origin variants are affected, and only once the accumulated pauses pass 10000
        // ms; playback then moves to origin at the paused position.
        if (currentLiveStream != LiveStreamVariant.ORIGIN && pausedForMs > MAX_LIVE_STREAM_PAUSE_TIME_MS) {
            Timber.d("Paused for over 10s, switch to origin stream")
            pauseTimeAccumulation = 0
            getCurrentStreamTimeMs()?.let(::switchToOriginStreamAt)
        }
    }

    fun handleSeek(seekTimeMs: Long) {
        // Cancels any pending post-break seek first, so a new user seek overrides it.
        clearOngoingAdBreak()

        // Seeks under 1000 ms go to the start variant.
        if (seekTimeMs < STREAM_START_THRESHOLD_MS) {
            // Consider this as seeking to stream start
            handleSeek(SeekPoint.START)
            return
        }

        val adBreakOfInterest = streamInfo.value?.adBreaks?.firstOrNull {
            seekTimeMs < it.adEndTimeMsStream && it.adStartTimeMsStream <= seekTimeMs
        }
        // A seek into a break lands at its end: with a break at 60000 to 90000, a seek to 70000
        // targets 90000.
        val targetSeekTimeMs = adBreakOfInterest?.adEndTimeMsStream ?: seekTimeMs

        val liveEdgeTimeMs = getCurrentLiveEdgeTimeMs()
        val currentStreamTimeMs = getCurrentStreamTimeMs() ?: return

        // A forward seek past the live edge, or within 10000 ms of it, snaps to live: an edge of
        // 600000 and a target of 595000 differ by 5000, so it goes live.
        if (liveEdgeTimeMs != null
            && seekTimeMs > currentStreamTimeMs
            && (
                targetSeekTimeMs > liveEdgeTimeMs || abs(liveEdgeTimeMs - targetSeekTimeMs) < STREAM_LIVE_SNAP_THRESHOLD_MS
            )
        ) {
            handleSeek(SeekPoint.LIVE)
            return
        }

        // Backward seek. If the raw seek time is inside a break, it lands 10000 ms before that
        // break's start so the break plays; a break starting at 120000 gives 110000.
        if (seekTimeMs <= currentStreamTimeMs) {
            val adBreakAt = getAdBreakAt(seekTimeMs)
            if (adBreakAt == null) {
                switchToOriginStreamAt(targetSeekTimeMs)
            } else {
                val preAdBreakTime = max(0, adBreakAt.adStartTimeMsStream - SEEK_BACKWARDS_BEFORE_AD_BREAK_MS)
                if (preAdBreakTime < STREAM_START_THRESHOLD_MS) {
                    // Seeking backwards to before an ad break which is at the beginning of the stream,
                    // simply seek the player to stream beginning in this case
                    handleSeek(SeekPoint.START)
                } else {
                    switchToOriginStreamAt(preAdBreakTime)
                }
            }
        } else {
            // Forward seek. If it passes an unseen break, playback goes to that break's start and
            // the pending job seeks to the target once the break has played.
            val skippedAdBreak = getSkippedAdBreak(currentStreamTimeMs, targetSeekTimeMs)
            if (skippedAdBreak == null) {
                switchToOriginStreamAt(targetSeekTimeMs)
            } else {
                switchToOriginStreamAt(
                    timeMs = skippedAdBreak.adStartTimeMsStream,
                    seekAfterAdBreakTimeMs = LiveStreamSeek(LiveStreamVariant.ORIGIN, targetSeekTimeMs),
                    adBreakStartTimeMsEpoch = skippedAdBreak.adStartTimeMsEpoch,
                    ongoingAdBreakEndMsStream = skippedAdBreak.adEndTimeMsStream,
                )
            }
        }
    }

    /**
     * Returns early when the current variant already maps to this seek point.
     */
    fun handleSeek(seekPoint: SeekPoint) {
        val liveStream = getCurrentLiveStream()
        if (liveStream.seekPoint == seekPoint) {
            // Already seeked to this point, nothing to do
            return
        }

        clearOngoingAdBreak()

        val liveEdgeTimeMs = getCurrentLiveEdgeTimeMs()
        val skippedAdBreak = when {
            // Only a jump to live checks for an unseen break between the current position and the
            // live edge; a jump to start never does.
            seekPoint == SeekPoint.LIVE && liveEdgeTimeMs != null -> {
                getCurrentStreamTimeMs()?.let {
                    getSkippedAdBreak(it, liveEdgeTimeMs)
                }
            }
            else -> null
        }

        if (skippedAdBreak == null) {
            // Just switch stream
            switchToSeekPointStream(seekPoint)
        } else {
            // Switch to origin stream at the skipped ad break and seek to the LIVE stream after it
            switchToOriginStreamAt(
                skippedAdBreak.adStartTimeMsStream,
                LiveStreamSeek(LiveStreamVariant.LIVE),
                skippedAdBreak.adStartTimeMsEpoch,
                skippedAdBreak.adEndTimeMsStream
            )
        }
    }

    fun destroy() {
        lifecycle.destroy()
    }

    /**
     * Returns the latest unseen break that starts strictly after startTimeMs and before endTimeMs;
     * immunity suppresses every result. For start 50000, end 200000 and breaks at 50000 and
     * 120000, the first is excluded, so 120000 is returned.
     */
    private fun getSkippedAdBreak(startTimeMs: Long, endTimeMs: Long): LiveStreamInfoAdBreak? {
        val skippedAdBreak = streamInfo.value?.adBreaks
            ?.lastOrNull {
                !seenAdBreaksStartMsEpoch.contains(it.adStartTimeMsEpoch)
                    && startTimeMs + 1 <= it.adStartTimeMsStream && it.adStartTimeMsStream < endTimeMs
            }
        return if (isAdImmunity()) null else skippedAdBreak
    }

    /**
     * Break ranges are half-open: the start is inside, the end is not.
     */
    private fun getAdBreakAt(timeMs: Long) =
        streamInfo.value?.adBreaks?.firstOrNull {
            timeMs < it.adEndTimeMsStream && it.adStartTimeMsStream <= timeMs
        }

    private fun switchToSeekPointStream(seekPoint: SeekPoint) {
        Timber.d("switchToSeekPointStream: $seekPoint")
        val liveStream = when (seekPoint) {
            SeekPoint.LIVE -> LiveStreamVariant.LIVE
            SeekPoint.START -> LiveStreamVariant.START
        }
        // The switch to another variant is made inside a coroutine in the session scope.
        coroutineScope.launch {
            localPlayer.seekDirectly(LiveStreamSeek(liveStream))
        }
    }

    private fun switchToOriginStreamAt(
        timeMs: Long,
        seekAfterAdBreakTimeMs: LiveStreamSeek? = null,
        adBreakStartTimeMsEpoch: Long? = null,
        ongoingAdBreakEndMsStream: Long? = null
    ) {
        Timber.d("switchToOriginStreamAt: $timeMs")
        val liveStream = getCurrentLiveStream()

        // The pending seek is armed only when all three ad break arguments are given.
        if (liveStream == LiveStreamVariant.ORIGIN) {
            // Already on origin stream, just seek wherever we want to go
            localPlayer.seekDirectly(timeMs)
            if (seekAfterAdBreakTimeMs != null && ongoingAdBreakEndMsStream != null
                && adBreakStartTimeMsEpoch != null
            ) {
                handlePendingSeekAfterAdBreak(
                    seekAfterAdBreakTimeMs,
                    adBreakStartTimeMsEpoch,
                    ongoingAdBreakEndMsStream
                )
            }
        } else {
            // From another variant, the switch to origin at timeMs comes first; the pending seek
            // is armed after it in the same coroutine.
            coroutineScope.launch {
                localPlayer.seekDirectly(LiveStreamSeek(LiveStreamVariant.ORIGIN, timeMs))

                if (seekAfterAdBreakTimeMs != null && adBreakStartTimeMsEpoch != null && ongoingAdBreakEndMsStream != null) {
                    handlePendingSeekAfterAdBreak(
                        seekAfterAdBreakTimeMs,
                        adBreakStartTimeMsEpoch,
                        ongoingAdBreakEndMsStream
                    )
                }
            }
        }
    }

    private fun handlePendingSeekAfterAdBreak(
        seekAfterAdBreakTimeMs: LiveStreamSeek,
        adBreakStartTimeMsEpoch: Long,
        ongoingAdBreakEndMsStream: Long
    ) {
        // Only one pending seek exists at a time; a newer one cancels the older.
        pendingSeekAfterAdBreakJob?.cancel()
        pendingSeekAfterAdBreakJob = coroutineScope.launch {
            // Wait until the ad break has played out (or the max ad break duration has passed),
            // then perform the pending seek
            var startStreamTime: Long? = getCurrentStreamTimeMs()
            delay(AD_BREAK_END_CHECK_INTERVAL_MS)

            while (true) {
                val currentStreamTimeMs = getCurrentStreamTimeMs()
                if (currentStreamTimeMs != null) {
                    // If the position was unknown when the job started, the first known position
                    // becomes the baseline.
                    if (startStreamTime == null) startStreamTime = currentStreamTimeMs

                    val hitAdBreakEnd = currentStreamTimeMs >= ongoingAdBreakEndMsStream
                    // The 15-minute cap counts stream-position progress, not wall time, so it does
                    // not advance while the player is paused.
                    val hitMaxAdBreakTime = currentStreamTimeMs - startStreamTime > MAX_AD_BREAK_DURATION_MS

                    if (hitAdBreakEnd || hitMaxAdBreakTime) {
                        Timber.d(
                            "Ad break end, currentStreamTimeMs: $currentStreamTimeMs " +
                                "ongoingAdBreakEndMsStream: $ongoingAdBreakEndMsStream " +
                                "hit ad break end: $hitAdBreakEnd " +
                                "max length hit: $hitMaxAdBreakTime"
                        )
                        break
                    }
                }
                delay(AD_BREAK_END_CHECK_INTERVAL_MS)
            }

            // After the break the seek target is reached without forcing the same break again, and
            // immunity restarts.
            seenAdBreaksStartMsEpoch.add(adBreakStartTimeMsEpoch)
            adImmunityStartTimeMs = System.currentTimeMillis()
            localPlayer.seekDirectly(seekAfterAdBreakTimeMs)
        }
    }

    /**
     * Called at the start of both seek overloads so stale ad state does not survive a jump.
     */
    private fun clearOngoingAdBreak() {
        pendingSeekAfterAdBreakJob?.cancel()
        pendingSeekAfterAdBreakJob = null
        ongoingAdBreak = null
        _ongoingAdState.value = null
    }

    /**
     * Only the duration (end epoch minus start epoch) and the stream start come from the break;
     * the other fields are fixed values.
     */
    private fun LiveStreamInfoAdBreak.toAdState(): AdState {
        return AdState(
            Ad(
                adBreak = AdBreak(
                    adsProviderType = AdsProviderType.SSAI,
                    adsProviderName = AdsProviderName.INSTREAM,
                    err = -1,
                    redirectNbr = -1,
                ),
                adType = AdType.DEFAULT,
                adNbr = 0,
                adPosition = AdPosition.MIDROLL,
                duration = adEndTimeMsEpoch - adStartTimeMsEpoch,
                creativeUrl = "",
                adSource = AdSource.DEFAULT,
            ),
            adStartTimeMsStream
        )
    }

    /**
     * Refresh and poll intervals plus thresholds, all in milliseconds; the maximum ad break
     * duration is 15 minutes.
     */
    companion object {
        private const val INFO_REFRESH_INTERVAL_MS = 5000L
        private const val AD_BREAK_END_CHECK_INTERVAL_MS = 1000L
        private const val MAX_AD_BREAK_DURATION_MS = 15 * 60 * 1000L
        private const val STREAM_START_THRESHOLD_MS = 1000L
        private const val MAX_LIVE_STREAM_PAUSE_TIME_MS = 10000L
        private const val SEEK_BACKWARDS_BEFORE_AD_BREAK_MS = 10000L
        private const val STREAM_LIVE_SNAP_THRESHOLD_MS = 10000L
    }
}
