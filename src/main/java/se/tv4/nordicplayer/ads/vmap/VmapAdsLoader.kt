/*
 * Inserts ads described by a parsed VMAP into Media3 playback and reports their progress. The
 * loader gets its player through setPlayer and start, then builds an AdPlaybackState from the ad
 * breaks in notifyVastChanged, and every new state reaches Media3 through the adPlaybackState
 * setter. Player and analytics callbacks feed checkAdPeriodChange, startAd and endCurrentAd. These
 * keep track of the current ad and break, publish InternalAdState, send VAST tracking events and
 * mark ads as played. When a break ends, an ad immunity window clears upcoming ads for a set time
 * and then enables them again, and bitrate selection can rebuild the ad state while no ad is
 * playing.
 */
package se.tv4.nordicplayer.ads.vmap

import android.app.Application
import android.net.Uri
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import se.tv4.nordicplayer.ads.AdEvent
import se.tv4.nordicplayer.ads.AdEventType
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.PauseAdEvent
import se.tv4.nordicplayer.ads.PauseAdEventType
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.ads.vmap.bitrate.AdBitrateSelection
import se.tv4.nordicplayer.ads.vmap.bitrate.AdjustedAdIndex
import se.tv4.nordicplayer.ads.vmap.data.VastAd
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.ads.vmap.data.Vmap
import se.tv4.nordicplayer.ads.vmap.data.VmapAdBreak
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.linkDownstreamBandwidthKbps
import se.tv4.nordicplayer.util.millisToMicros
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.AdReference
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.typeIsClip
import timber.log.Timber
import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.shouldShowAdLabel
import se.tv4.nordicplayer.ads.vmap.data.getOrNull
import se.tv4.nordicplayer.ads.vmap.data.toAdBreak
import se.tv4.nordicplayer.video.TrackedAdIndex

/**
 * A null adImmunityTimeMs means ending a break starts no immunity window. allowAdBitrateAdjustment
 * decides whether notifyVastChanged starts watching bitrate, ad state and immunity to re-select
 * ads.
 */
internal class VmapAdsLoader(
    internal val vmapService: VmapService,
    vmapAdTrackingService: VmapAdTrackingService,
    private val adImmunityTimeMs: Long?,
    private val allowAdBitrateAdjustment: Boolean,
    internal val coroutineScope: CoroutineScope,
    private val onRelease: () -> Unit,
    private val application: Application,
    private val localPlayer: LocalPlayer,
) : AdsLoader {
    companion object {
        /**
         * Polling period used while waiting for the content position to move before an immunity
         * window starts counting.
         */
        private const val AD_IMMUNITY_START_POLL_INTERVAL_MS = 100L
        /**
         * Period of the ad timer loop, which refreshes the ad position and checks quartiles.
         */
        private const val AD_UPDATE_INTERVAL_MS = 200L
    }
    /**
     * Assigning a new job cancels the one before it, so at most one immunity window counts down at
     * a time; adTimerJob works the same way.
     */
    private var adImmunityJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }
    /**
     * Each non-null assignment is pushed to the listener given in start, which is how Media3
     * learns of played, skipped or cleared ads; before start sets a listener, the value is only
     * stored.
     */
    internal var adPlaybackState: AdPlaybackState? = null
        set(value) {
            field = value
            value?.let { eventListener?.onAdPlaybackState(it) }
        }
    private var adTimerJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }
    /**
     * Runs the bitrate watcher; cancelled on release and whenever the watcher restarts.
     */
    private var breakSelectionJob: Job? = null
    /**
     * Break being played, or null between breaks; when startAd sees a different index, it starts a
     * new break.
     */
    private var currentAdBreakIndex: AdBreakIndex? = null
    /**
     * Set by onPlaybackFailed. It stops the ad timer, blocks further failure reports for the same
     * ad and keeps endCurrentAd from counting the ad as played. It is reset when a new ad starts.
     */
    private var currentAdFailed = false
    private var currentAdPlayback: AdReference? = null
    /**
     * Moving the listeners in the setter ties callbacks to the current player only; the analytics
     * listener is attached only when the player is an ExoPlayer.
     */
    internal var currentPlayer: Player? = null
        private set(value) {
            field?.removeListener(playerListener)
            (field as? ExoPlayer)?.removeAnalyticsListener(analyticsListener)

            field = value
            field?.addListener(playerListener)
            (field as? ExoPlayer)?.addAnalyticsListener(analyticsListener)
        }
    private var eventListener: AdsLoader.EventListener? = null
    private var isAdBuffering = false
    private var isMuted = false
    /**
     * Player given to setPlayer; it becomes currentPlayer only when start runs.
     */
    private var nextPlayer: Player? = null

    /**
     * Content start position in ms; breaks that start before it are treated as already played when
     * the ad state is built.
     */
    var startPositionMs = 0L

    internal lateinit var vmap: Vmap

    /**
     * Has no buffer, so emit waits for subscribers; callers emit from launched coroutines so
     * player callbacks are not held up.
     */
    internal val _rawAdEvents = MutableSharedFlow<RawAdEvent>()
    val rawAdEvents: SharedFlow<RawAdEvent> = _rawAdEvents

    private var adBreaks = listOf<VmapAdBreak>()

    /**
     * Stays Uninitialized until the first ad starts, then switches between OngoingAd and
     * NoOngoingAd.
     */
    private val _adState = MutableStateFlow<InternalAdState>(InternalAdState.Uninitialized)
    val adState: StateFlow<InternalAdState> = _adState

    /**
     * Holds up to 10 pending errors and drops the oldest on overflow, so emitting never suspends.
     */
    internal val _recoverableError = MutableSharedFlow<PlaybackException>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val recoverableError: Flow<PlaybackException> = _recoverableError

    /**
     * Set once per VMAP in notifyVastChanged.
     */
    private val _upcomingAdBreaks = MutableStateFlow(listOf<InternalAdBreakMarker>())
    val upcomingAdBreaks: StateFlow<List<InternalAdBreakMarker>> = _upcomingAdBreaks

    /**
     * Turns player callbacks into ad start, ad end and VAST tracking calls.
     */
    private val playerListener = object : Player.Listener {
        // Last surface size seen; null until the first size arrives, so the first callback only
        // records it.
        private var surfaceWidth: Int? = null
        private var surfaceHeight: Int? = null
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            val player = currentPlayer ?: return
            // C.INDEX_UNSET means content is playing; it maps to null, and together with the
            // period transition flag this ends any ongoing break.
            val adGroupIndex = player.currentAdGroupIndex.takeIf { it != C.INDEX_UNSET }?.let(::AdBreakIndex)
            val adIndexInAdGroup =
                player.currentAdIndexInAdGroup.takeIf { it != C.INDEX_UNSET }?.let(::AdjustedAdIndex)
            checkAdPeriodChange(adGroupIndex, adIndexInAdGroup, isPeriodTransition = true)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            Timber.d("Position discontinuity")
            val adGroupIndex = newPosition.adGroupIndex.takeIf { it != C.INDEX_UNSET }?.let(::AdBreakIndex)
            val adIndexInAdGroup =
                newPosition.adIndexInAdGroup.takeIf { it != C.INDEX_UNSET }?.let(::AdjustedAdIndex)
            // Only automatic transitions count as period transitions here, so a seek out of an ad
            // that lands outside an ad does not end the break.
            checkAdPeriodChange(adGroupIndex, adIndexInAdGroup, reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION)
            // A lower new position is treated as a seek backwards, which may bring back ads that
            // were cleared.
            if (newPosition.positionMs < oldPosition.positionMs) {
                onSeekBackwards(newPosition.positionMs)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            trackIsPlayingChanged(isPlaying)
        }

        override fun onVolumeChanged(volume: Float) {
            // A volume at or below 0.01 counts as muted: 0.005 tracks MUTE once, and setMuted
            // ignores repeats of the same state.
            setMuted(volume <= 0.01f)
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
            val oldWidth = surfaceWidth
            val oldHeight = surfaceHeight
            // Example: 640x360 to 1280x720 tracks PLAYER_EXPAND and the reverse tracks
            // PLAYER_COLLAPSE. Growth on either side counts as expanding, and an unchanged size
            // tracks nothing.
            if (oldWidth != null && oldHeight != null && (oldWidth != width || oldHeight != height)) {
                if (width > oldWidth || height > oldHeight) {
                    trackIsExpandedChanged(true)
                } else {
                    trackIsExpandedChanged(false)
                }
            }
            surfaceWidth = width
            surfaceHeight = height
        }

        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            // Look for the HTTP failure behind the error to report its data spec
            var throwable: Throwable? = error
            // Stops at the first HttpDataSourceException. An ExoPlaybackException is unwrapped
            // through the exception that belongs to its type, and any other throwable through its
            // cause.
            while (throwable != null) {
                if (throwable is HttpDataSource.HttpDataSourceException) {
                    break
                }
                if (throwable is ExoPlaybackException) {
                    throwable = when (throwable.type) {
                        ExoPlaybackException.TYPE_SOURCE -> throwable.sourceException
                        ExoPlaybackException.TYPE_RENDERER -> throwable.rendererException
                        ExoPlaybackException.TYPE_UNEXPECTED -> throwable.unexpectedException
                        else -> null
                    }
                    // Skips the cause step so that the unwrapped exception is checked on the next
                    // pass.
                    continue
                }
                throwable = throwable.cause
            }
            // When the chain holds no HTTP failure, an empty DataSpec is reported.
            val dataSpec = (throwable as? HttpDataSource.HttpDataSourceException)?.dataSpec ?: DataSpec(Uri.EMPTY)
            onPlaybackFailed(error, dataSpec)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Buffering counts as ad buffering only while an ad is playing. STATE_READY always
                // ends it, which does nothing when no ad buffering was reported.
                Player.STATE_BUFFERING -> {
                    if (currentPlayer?.isPlayingAd == true) {
                        onAdBufferingStarted()
                    }
                }

                Player.STATE_READY -> {
                    onAdBufferingEnded()
                }
            }
        }
    }

    /**
     * Load errors also reach onPlaybackFailed, with the DataSpec of the failed load;
     * onPlaybackFailed ignores them unless an ad is playing.
     */
    private val analyticsListener = object : AnalyticsListener {
        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean,
        ) {
            onPlaybackFailed(error, loadEventInfo.dataSpec)
        }
    }

    /**
     * The setter stores a mutable copy, so later additions do not change the set that was
     * assigned.
     */
    var playedAds = mutableSetOf<AdReference>()
        set(value) {
            field = value.toMutableSet()
        }
    /**
     * Sends VAST tracking requests through the tracking service; its callback launches a coroutine
     * in the loader's scope with the value it receives.
     */
    private val adTracking =
        VmapAdTracking(vmapAdTrackingService, coroutineScope) {
            coroutineScope.launch(block = VmapAdsLoaderAdTrackingClosure1x1(this@VmapAdsLoader, it))
        }
    /**
     * Remaining immunity in ms, or null when no window is active. A value set before
     * notifyVastChanged makes the state start with ads cleared and that window running.
     */
    internal val _adImmunityRemainingMs = MutableStateFlow<Long?>(null)
    val adImmunityRemainingMs: StateFlow<Long?> = _adImmunityRemainingMs

    /**
     * Breaks treated as played; passed to clearAds and to bitrate re-selection.
     */
    private val playedAdBreakIndices = mutableSetOf<AdBreakIndex>()

    /**
     * Replaced in notifyVastChanged so that each VMAP starts with no earlier bitrate choices.
     */
    private var adBitrateSelection = AdBitrateSelection(application)

    /**
     * Only stores the player; start picks it up later.
     */
    override fun setPlayer(player: Player?) {
        nextPlayer = player
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) {
    }

    /**
     * Stops the bitrate watcher and detaches both listeners before calling onRelease.
     */
    override fun release() {
        breakSelectionJob?.cancel()
        breakSelectionJob = null
        currentPlayer = null
        onRelease()
    }

    override fun start(
        adsMediaSource: AdsMediaSource,
        dataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        Timber.d("Start VAST ${dataSpec.uri}")
        // Without a player from setPlayer, start does nothing and no ad state is built.
        currentPlayer = nextPlayer
        if (currentPlayer == null) {
            return
        }
        this.eventListener = eventListener
        // A new session starts with no ongoing ad and no failure.
        currentAdPlayback = null
        currentAdFailed = false

        // supervisorScope keeps a failing child of the start work from cancelling its siblings.
        coroutineScope.launch {
            supervisorScope(VmapAdsLoaderStartClosure1x1(this@VmapAdsLoader, dataSpec, adsId))
        }
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        Timber.d("Stop")
        // Detaching the player removes both listeners, so no further ad events are tracked.
        currentPlayer = null
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdBreak: Int) {
        Timber.d("Prepare complete of ad $adGroupIndex:$adIndexInAdBreak")
    }

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdBreak: Int,
        exception: IOException,
    ) {
        Timber.d(exception, "Prepare error")
        currentPlayer ?: return
        // Media3 passes an adjusted index, so it is mapped back to the VMAP ad before ERROR is
        // tracked.
        val ad = adBitrateSelection.getAdKeyForAdjustedAdIndex(
            AdBreakIndex(adGroupIndex),
            AdjustedAdIndex(adIndexInAdBreak),
            adPlaybackState,
        )
        trackAdEventsOfType(AdReference(ad.adBreakIndex, ad.adIndex), VastTrackingEventType.ERROR)
    }

    fun handlePauseAdEvent(pauseAdEvent: PauseAdEvent) {
        // An impression of a pause ad also sends COMPLETE; each other type sends one event.
        val types = when (pauseAdEvent.type) {
            PauseAdEventType.Impression -> listOf(
                VastTrackingEventType.IMPRESSION,
                VastTrackingEventType.COMPLETE,
            )

            PauseAdEventType.Close -> listOf(VastTrackingEventType.CLOSE)
            PauseAdEventType.Click -> listOf(VastTrackingEventType.CLICK)
            PauseAdEventType.Error -> listOf(VastTrackingEventType.ERROR)
        }
        // Pause ads carry their VAST data in adProviderData, which must be a VastAd here.
        val trackingEvents = (pauseAdEvent.ad.adProviderData as VastAd).trackingEvents
        types.forEach {
            adTracking.trackEventsOfType(trackingEvents, it)
        }
    }

    /**
     * Builds the initial AdPlaybackState for a VMAP. Set startPositionMs and playedAds before
     * calling it, since both decide which breaks and ads start out played.
     */
    internal fun notifyVastChanged(vmap: Vmap, adsId: Any) {
        adBreaks = vmap.adBreaks
        // Played breaks and bitrate choices from an earlier VMAP are dropped, but playedAds is
        // kept.
        playedAdBreakIndices.clear()
        adBitrateSelection = AdBitrateSelection(application)
        val linkDownstreamBandwidthKbps = application.linkDownstreamBandwidthKbps
        // Media3 wants break times in µs: breaks at 0 and 600000 ms become 0 and 600000000.
        val adGroupTimesUs = vmap.adBreaks.map { it.startTimeMs.millisToMicros }.also {
            Timber.d("AdGroupTimes: $it")
        }

        var adPlaybackState = AdPlaybackState(adsId, *adGroupTimesUs.toLongArray())

        vmap.adBreaks.forEachIndexed { adGroupIndex, adGroup ->
            if (adGroupIndex < adPlaybackState.adGroupCount) {
                val adBreakIndex = AdBreakIndex(adGroupIndex)
                // A missing ad duration becomes 0.
                val durationsUs = adGroup.ads.map { ad -> ad.durationMs?.millisToMicros ?: 0L }
                adPlaybackState = adPlaybackState
                    .withAdCount(adBreakIndex, adGroup.ads.size)
                    .withAdDurationsUs(adBreakIndex, durationsUs)
                // A break that starts before the start position is recorded as played, along with
                // each of its ads.
                if (adGroup.startTimeMs < startPositionMs) {
                    Timber.d("Starting past ad break #$adBreakIndex")
                    playedAdBreakIndices.add(adBreakIndex)
                    adGroup.ads.indices.forEach { adIndex ->
                        playedAds.add(AdReference(adBreakIndex, AdIndex(adIndex)))
                    }
                }
            }
        }

        // Second pass: played breaks are skipped whole, and in the other breaks each ad found in
        // playedAds is marked played at its adjusted index.
        adBreaks.forEachIndexed { adGroupIndex, adGroup ->
            if (adGroupIndex < adPlaybackState.adGroupCount) {
                val adBreakIndex = AdBreakIndex(adGroupIndex)
                if (playedAdBreakIndices.contains(adBreakIndex)) {
                    adPlaybackState = adPlaybackState.withSkippedAdGroup(adBreakIndex)
                } else {
                    adGroup.ads.indices.forEach { adIndex ->
                        val ad = AdReference(adBreakIndex, AdIndex(adIndex))
                        if (playedAds.contains(ad)) {
                            adPlaybackState = adPlaybackState.withPlayedAd(
                                adBreakIndex,
                                adBitrateSelection.getAdjustedAdIndexForAd(ad, adPlaybackState),
                            )
                        }
                    }
                }
            }
        }
        // Bitrate selection may return null, in which case the state built so far is kept.
        adPlaybackState = adBitrateSelection.getAdPlaybackStateForAdBitrate(
            linkDownstreamBandwidthKbps,
            adPlaybackState,
            vmap.adBreaks,
            emptySet(),
            playedAds,
            contentPositionMs = startPositionMs,
        ) ?: adPlaybackState
        val initialAdImmunityMs = _adImmunityRemainingMs.value
        if (initialAdImmunityMs == null) {
            // Without initial immunity, every break that starts before the start position is
            // skipped.
            for (adBreakIndex in (vmap.adBreaks.lastIndex downTo 0)) {
                val adBreak = vmap.adBreaks[adBreakIndex]
                if (adBreak.startTimeMs < startPositionMs) {
                    Timber.d("Disable ad break #$adBreakIndex")
                    adPlaybackState = adPlaybackState.withSkippedAdGroup(adBreakIndex)
                }
            }
        } else {
            Timber.d("Start with initial ad immunity of ${initialAdImmunityMs}ms")
            // With initial immunity, ads are cleared at once and the countdown starts from the
            // given time.
            adPlaybackState = adBitrateSelection.clearAds(adPlaybackState, playedAdBreakIndices)
            startAdImmunity(initialAdImmunityMs)
        }
        // Assigning the field pushes the finished state to the event listener.
        this.adPlaybackState = adPlaybackState
        // Markers carry start times only; their duration stays null.
        _upcomingAdBreaks.value = vmap.adBreaks.map {
            InternalAdBreakMarker(
                startTime = RawTime(it.startTimeMs.toDuration(DurationUnit.MILLISECONDS)),
                duration = null,
            )
        }
        // The watcher runs only when bitrate adjustment is allowed; otherwise the ad selection
        // stays as built here.
        if (allowAdBitrateAdjustment) {
            startBitrateChangeNecessaryDetection()
        }
    }

    /**
     * With both indices, starts or continues that ad. With content playing, it ends an ongoing
     * break only on a period transition: on the main dispatcher, the break is marked played, its
     * ad and the break end, and the configured immunity starts.
     */
    internal fun checkAdPeriodChange(adBreakIndex: AdBreakIndex?, adIndex: AdjustedAdIndex?, isPeriodTransition: Boolean) {
        if (adBreakIndex != null && adIndex != null) {
            val adReference = adBitrateSelection.getAdKeyForAdjustedAdIndex(adBreakIndex, adIndex, adPlaybackState)
            startAd(adReference)
        } else if (isPeriodTransition) {
            currentAdBreakIndex?.let { adGroupIndex ->
                coroutineScope.launch(Dispatchers.Main) {
                    Timber.d("Position discontinuity ending ad break")
                    playedAdBreakIndices.add(adGroupIndex)
                    endCurrentAd()
                    endAdBreak()
                    startAdImmunity()
                }
            }
        }
    }

    /**
     * Repeated calls for the same ad only start the break if needed. A new ad first ends the
     * previous one, so the old COMPLETE is requested before the new IMPRESSION.
     */
    private fun startAd(adReference: AdReference) {
        if (currentAdPlayback != adReference) {
            endCurrentAd()
            currentAdPlayback = adReference
            currentAdFailed = false

            val state = newAdState(
                adBreaks,
                adReference,
                { adKey -> adBitrateSelection.getSelectedBitrateKbpsForAdKey(adKey) },
                localPlayer.video.value?.typeIsClip() ?: false,
            )
            _adState.value = state
            // The timer runs only when the VMAP has an ad at this reference; otherwise the state
            // is NoOngoingAd.
            state.ongoingAdOrNull()?.let { startAdTimer(adReference, it) }

            trackAdEventsOfType(adReference, VastTrackingEventType.IMPRESSION)
            Timber.d("Ad started: $currentAdPlayback")
        }
        // Checked after the ad has started, so BREAK_START is requested after the first IMPRESSION
        // of a break.
        if (currentAdBreakIndex != adReference.adBreakIndex) {
            startAdBreak(adReference.adBreakIndex)
        }
    }

    private fun startAdBreak(adBreakIndex: AdBreakIndex) {
        // Moving straight from one break to another ends the old break first.
        if (currentAdBreakIndex != null) {
            endAdBreak()
        }
        currentAdBreakIndex = adBreakIndex
        adTracking.trackAdBreakEventsOfType(
            VmapAdGroupTrackingEvent(adBreaks, adBreakIndex, VastTrackingEventType.BREAK_START),
        )
    }

    /**
     * Stops when the ad fails, the player is detached or the player leaves the ad; reassigning
     * adTimerJob also cancels it.
     */
    private fun startAdTimer(adPlayback: AdReference, adState: InternalAdState.OngoingAd) {
        adTimerJob = coroutineScope.launch {
            val trackedQuartiles = mutableSetOf<VastTrackingEventType>()
            // The first update comes one interval after the start.
            delay(AD_UPDATE_INTERVAL_MS)
            while (!currentAdFailed) {
                val currentPlayer = currentPlayer ?: break
                if (!currentPlayer.isPlayingAd) {
                    break
                }
                val position = currentPlayer.currentPosition
                _adState.value = adState.copy(adPositionMs = position)
                // Quartiles use integer division. For a 10000 ms ad the marks are 2500, 5000 and
                // 7500 ms, so position 5100 with none tracked sends FIRST_QUARTILE and MIDPOINT in
                // one pass. An unknown duration skips quartiles.
                currentPlayer.duration.takeIf { it != C.TIME_UNSET }?.let { duration ->
                    val quartiles = setOfNotNull(
                        VastTrackingEventType.FIRST_QUARTILE.takeIf { position > duration / 4 },
                        VastTrackingEventType.MIDPOINT.takeIf { position > 2 * (duration / 4) },
                        VastTrackingEventType.THIRD_QUARTILE.takeIf { position > 3 * (duration / 4) },
                    )
                    // Subtracting the tracked quartiles makes each quartile fire once per ad.
                    val newQuartiles = quartiles - trackedQuartiles
                    newQuartiles.forEach { quartileEvent ->
                        trackQuartile(trackedQuartiles, quartileEvent, adPlayback)
                    }
                }
                delay(AD_UPDATE_INTERVAL_MS)
            }
        }
    }

    private suspend fun trackQuartile(
        trackedQuartiles: MutableSet<VastTrackingEventType>,
        quartileEvent: VastTrackingEventType,
        adPlayback: AdReference,
    ) {
        // Recorded first, so a quartile is not sent again when the loop sees it on a later pass.
        trackedQuartiles.add(quartileEvent)
        trackAdEventsOfType(adPlayback, quartileEvent)
        val quartile = when (quartileEvent) {
            VastTrackingEventType.FIRST_QUARTILE -> 1
            VastTrackingEventType.MIDPOINT -> 2
            VastTrackingEventType.THIRD_QUARTILE -> 3
            else -> null
        }
        if (quartile != null) {
            // Emits quartile numbers 1 to 3; other event types emit nothing.
            _rawAdEvents.emit(RawAdEvent.AdQuartileEvent(adPlayback.adIndex, quartile))
        }
    }

    /**
     * A failed ad is not added to playedAds and gets no COMPLETE, but it is still marked played in
     * the AdPlaybackState below.
     */
    private fun endCurrentAd() {
        val adPlayback = currentAdPlayback ?: return
        Timber.d("Ad ended: $adPlayback")
        if (!currentAdFailed) {
            playedAds.add(adPlayback)
            trackAdEventsOfType(adPlayback, VastTrackingEventType.COMPLETE)
            onAdBufferingEnded()
        }
        currentAdPlayback = null
        currentAdFailed = false
        adTimerJob = null
        // Marks as played every ad still AVAILABLE in the break, up to and including this ad's
        // adjusted index. Example: index 2, with ads 1, 2 and 3 AVAILABLE, marks 1 and 2 and then
        // stops, leaving 3. A negative index changes nothing.
        updateAdPlaybackState { adPlaybackState ->
            var updatedAdPlaybackState = adPlaybackState
            val adIndex = adBitrateSelection.getAdjustedAdIndexForAd(
                AdReference(adPlayback.adBreakIndex, adPlayback.adIndex),
                adPlaybackState,
            )
            if (adIndex.value >= 0) {
                // Read from the state before the update, so the log shows the states as they were.
                val adGroup = adPlaybackState.getAdGroup(adPlayback.adBreakIndex)
                for (adIndexInAdGroup in adGroup.states.indices) {
                    if (adGroup.states[adIndexInAdGroup] == AdPlaybackState.AD_STATE_AVAILABLE) {
                        val adIndexInAdGroupAdjusted = AdjustedAdIndex(adIndexInAdGroup)
                        updatedAdPlaybackState = updatedAdPlaybackState.withPlayedAd(
                            adPlayback.adBreakIndex,
                            adIndexInAdGroupAdjusted,
                        )
                        if (adIndexInAdGroup == adIndex.value) {
                            Timber.d(
                                "Played ad media item ${adPlayback.adBreakIndex}:$adIndex states now: ${adGroup.states.joinToString()}",
                            )
                        } else {
                            Timber.e("Ad is still available which shouldn't be: ${adPlayback.adBreakIndex}:$adIndexInAdGroup")
                        }
                    }
                    if (adIndexInAdGroup == adIndex.value) {
                        break
                    }
                }
            }
            updatedAdPlaybackState
        }
    }

    /**
     * Tracks no break event; only the break index and the published ad state are reset.
     */
    private fun endAdBreak() {
        currentAdBreakIndex = null
        _adState.value = InternalAdState.NoOngoingAd
    }

    /**
     * Uses the configured time; when none is configured, no window starts.
     */
    private fun startAdImmunity() {
        adImmunityTimeMs?.let { startAdImmunity(it) }
    }

    /** Disables upcoming ads for the given time once the content position has moved on. */
    fun startAdImmunity(adImmunityTimeMs: Long) {
        // The remaining time is published at once, before the content moves.
        _adImmunityRemainingMs.value = adImmunityTimeMs
        // Without a player, only the remaining time is set and no countdown starts.
        currentPlayer?.let { player ->
            val originalContentPositionMs = player.contentPosition
            Timber.d("Start ad immunity for $adImmunityTimeMs ms")
            adImmunityJob = coroutineScope.launch {
                while (true) {
                    // The countdown waits until the content position moves from where it was,
                    // checked every 100 ms; a detached player also starts it. Ads stay cleared for
                    // the whole window.
                    if (currentPlayer?.contentPosition?.let { it != originalContentPositionMs } != false) {
                        disableAds()
                        val startTimeMs = System.currentTimeMillis()
                        // A child coroutine runs alongside the delay and is cancelled once the
                        // window has passed.
                        val timer = launch(
                            block = VmapAdsLoaderStartAdImmunityAdImmunityRemainingUpdateJobClosure1x1(
                                startTimeMs,
                                adImmunityTimeMs,
                                this@VmapAdsLoader,
                            ),
                        )
                        delay(adImmunityTimeMs)
                        timer.cancel()
                        break
                    }
                    delay(AD_IMMUNITY_START_POLL_INTERVAL_MS)
                }
                // Afterwards the remaining time is null, and upcoming ads are re-enabled at the
                // current content position.
                _adImmunityRemainingMs.value = null
                enableUpcomingAds()
                Timber.d("Ad immunity ended")
            }
        }
    }

    /**
     * The played break indices are passed to clearAds along with the state.
     */
    private fun disableAds() {
        adPlaybackState?.let { state ->
            adPlaybackState = adBitrateSelection.clearAds(state, playedAdBreakIndices)
        }
    }

    private fun enableUpcomingAds() {
        currentPlayer?.let { player -> enableUpcomingAds(player.contentPosition) }
    }

    /**
     * Prefers the player's current video bitrate and falls back to link bandwidth. Forced
     * re-selection rebuilds upcoming ads after they were cleared.
     */
    private fun enableUpcomingAds(contentPositionMs: Long) {
        Timber.d("Enable upcoming ads at position $contentPositionMs")
        updateAdPlaybackStateForBitrate(
            localPlayer.videoStreamBitrateKbps.value ?: application.linkDownstreamBandwidthKbps,
            contentPositionMs,
            forceReselection = true,
        )
    }

    /**
     * Seeking back during immunity or during an ad changes nothing; otherwise ads ahead of the new
     * position are re-enabled.
     */
    private fun onSeekBackwards(newPositionMs: Long) {
        if (_adImmunityRemainingMs.value != null) {
            return
        }
        if (currentAdPlayback != null) {
            return
        }
        enableUpcomingAds(newPositionMs)
    }

    /**
     * When there is no state yet, as before notifyVastChanged, the updater is not called.
     */
    private fun updateAdPlaybackState(updater: (AdPlaybackState) -> AdPlaybackState) {
        adPlaybackState?.let { adPlaybackState ->
            this.adPlaybackState = updater(adPlaybackState)
        }
    }

    /**
     * The flag keeps start and end events alternating, so repeats send nothing.
     */
    private fun onAdBufferingStarted() {
        if (isAdBuffering) {
            return
        }
        isAdBuffering = true
        coroutineScope.launch {
            _rawAdEvents.emit(RawAdEvent.AdBufferingStarted)
        }
    }

    private fun onAdBufferingEnded() {
        if (!isAdBuffering) {
            return
        }
        isAdBuffering = false
        coroutineScope.launch {
            _rawAdEvents.emit(RawAdEvent.AdBufferingEnded)
        }
    }

    private fun trackIsExpandedChanged(isExpanded: Boolean) {
        val currentAdPlayback = currentAdPlayback ?: return
        trackAdEventsOfType(
            currentAdPlayback,
            if (isExpanded) VastTrackingEventType.PLAYER_EXPAND else VastTrackingEventType.PLAYER_COLLAPSE,
        )
    }

    private fun setMuted(muted: Boolean) {
        if (isMuted == muted) {
            return
        }
        isMuted = muted
        trackIsMutedChanged(muted)
    }

    private fun trackIsMutedChanged(isMuted: Boolean) {
        val currentAdPlayback = currentAdPlayback ?: return
        trackAdEventsOfType(
            currentAdPlayback,
            if (isMuted) VastTrackingEventType.MUTE else VastTrackingEventType.UNMUTE,
        )
    }

    /**
     * Play state changes are tracked as RESUME and PAUSE only while an ad is current, like the
     * mute and expand events above.
     */
    private fun trackIsPlayingChanged(isPlaying: Boolean) {
        val currentAdPlayback = currentAdPlayback ?: return
        trackAdEventsOfType(currentAdPlayback, if (isPlaying) VastTrackingEventType.RESUME else VastTrackingEventType.PAUSE)
    }

    /**
     * Only clicks are handled: CLICK is tracked for the creative, then the click-through URI, if
     * there is one, is emitted.
     */
    fun handleAdEvent(adEvent: AdEvent) {
        val ad = AdReference(adEvent.ad.adBreak.index, adEvent.ad.creativeIndex)
        when (adEvent.type) {
            AdEventType.CLICK -> {
                trackAdEventsOfType(ad, VastTrackingEventType.CLICK)
                when (adEvent.type) {
                    AdEventType.CLICK -> {
                        adEvent.ad.clickThroughUri?.toString()?.let { uri ->
                            coroutineScope.launch {
                                _rawAdEvents.emit(RawAdEvent.AdClickEvent(uri))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the event from the current break list, so it resolves against the latest VMAP.
     */
    private fun trackAdEventsOfType(ad: AdReference, type: VastTrackingEventType) {
        adTracking.trackAdEventsOfType(
            VmapAdTrackingEvent(adBreaks, ad.adBreakIndex, ad.adIndex, type),
        )
    }

    /**
     * distinctUntilChanged drops repeated combined values, and collectLatest cancels work for an
     * older value when a new one arrives.
     */
    private fun startBitrateChangeNecessaryDetection() {
        breakSelectionJob?.cancel()
        breakSelectionJob = coroutineScope.launch {
            combine(
                localPlayer.videoStreamBitrateKbps,
                localPlayer.internalAdState,
                adImmunityRemainingMs,
                VmapAdsLoaderStartBitrateChangeNecessaryDetectionClosure1x1(),
            )
                .distinctUntilChanged()
                .collectLatest(VmapAdsLoaderStartBitrateChangeNecessaryDetectionClosure1x2(this@VmapAdsLoader))
        }
    }

    /**
     * Returns without change while an ad is current; a null result from selection keeps the
     * existing state.
     */
    internal fun updateAdPlaybackStateForBitrate(
        bitrate: Long?,
        contentPositionMs: Long,
        forceReselection: Boolean = false,
    ) {
        if (currentAdPlayback != null) {
            // Only switch bitrate when no ad is playing
            return
        }
        adPlaybackState?.let { adPlaybackState ->
            adBitrateSelection.getAdPlaybackStateForAdBitrate(
                bitrateKbps = bitrate,
                adPlaybackState = adPlaybackState,
                adBreaks = adBreaks,
                playedAdBreakIndices = playedAdBreakIndices,
                playedAds = playedAds,
                clearOldAds = true,
                forceReselection = forceReselection,
                contentPositionMs = contentPositionMs,
            )?.let {
                this.adPlaybackState = it
            }
        }
    }

    /**
     * Only the first failure of a playing ad counts. It records a load error at the player's
     * current indices, tells Media3, tracks ERROR and sets currentAdFailed. Errors during content
     * are ignored.
     */
    private fun onPlaybackFailed(error: Exception, dataSpec: DataSpec) {
        val player = currentPlayer ?: return
        if (player.isPlayingAd && !currentAdFailed) {
            Timber.e(error, "Ad load error for ad group ${player.currentAdGroupIndex} and ad index ${player.currentAdIndexInAdGroup}")
            updateAdPlaybackState { it.withAdLoadError(player.currentAdGroupIndex, player.currentAdIndexInAdGroup) }
            eventListener?.onAdLoadError(
                AdsMediaSource.AdLoadException.createForAd(error),
                dataSpec,
            )
            currentAdPlayback?.let { trackAdEventsOfType(it, VastTrackingEventType.ERROR) }
            currentAdFailed = true
        }
    }
}

/**
 * These extension functions unwrap the index value classes for the AdPlaybackState methods that
 * take Int.
 */
internal fun AdPlaybackState.withPlayedAd(adBreakIndex: AdBreakIndex, adjustedAdIndex: AdjustedAdIndex): AdPlaybackState {
    return withPlayedAd(adBreakIndex.value, adjustedAdIndex.value)
}

internal fun AdPlaybackState.getAdGroup(adBreakIndex: AdBreakIndex): AdPlaybackState.AdGroup {
    return getAdGroup(adBreakIndex.value)
}

internal fun AdPlaybackState.withSkippedAdGroup(adBreakIndex: AdBreakIndex): AdPlaybackState {
    return withSkippedAdGroup(adBreakIndex.value)
}

internal fun AdPlaybackState.withAdCount(adBreakIndex: AdBreakIndex, adCount: Int): AdPlaybackState {
    return withAdCount(adBreakIndex.value, adCount)
}

internal fun AdPlaybackState.withAdDurationsUs(
    adBreakIndex: AdBreakIndex,
    adDurations: List<Long>,
): AdPlaybackState {
    return withAdDurationsUs(adBreakIndex.value, *adDurations.toLongArray())
}

/**
 * With no ad groups, action is never called.
 */
internal fun AdPlaybackState.forEachAdBreakIndex(action: (AdBreakIndex) -> Unit) {
    for (index in 0 until adGroupCount) action(AdBreakIndex(index))
}

/**
 * Builds the OngoingAd state for a reference, or returns NoOngoingAd when the break or ad index
 * lies outside the VMAP.
 */
internal fun newAdState(
    adBreaks: List<VmapAdBreak>,
    adPlayback: AdReference,
    getSelectedBitrateKbpsForAdKey: (AdReference) -> Long?,
    contentIsClip: Boolean,
): InternalAdState {
    val adBreak = adBreaks.getOrNull(adPlayback.adBreakIndex) ?: return InternalAdState.NoOngoingAd
    val vastAd = adBreak.ads.getOrNull(adPlayback.adIndex) ?: return InternalAdState.NoOngoingAd
    // Position among the tracked ads that precede this one in the break
    val trackedAdIndex =
        if (vastAd.adType.isTrackedAd) {
            // Example: with types tracked, untracked, tracked, tracked and index 3, the first
            // three are taken and 2 are counted. An untracked ad has no tracked index.
            adBreak.ads
                .take(adPlayback.adIndex.value)
                .count { it.adType.isTrackedAd }
                .let(::TrackedAdIndex)
        } else {
            null
        }

    Timber.d(
        "Start ad, index: $trackedAdIndex, type: ${vastAd.adType}, source: ${vastAd.adSource}, campaignId: ${vastAd.campaignId}",
    )

    val ad =
        Ad(
            adBreak = adBreak.toAdBreak(adPlayback.adBreakIndex),
            type = vastAd.adType,
            creativeIndex = adPlayback.adIndex,
            trackedAdIndex = trackedAdIndex,
            position =
                if (adBreak.startTimeMs <= 0) {
                    AdPosition.PREROLL
                } else {
                    AdPosition.MIDROLL
                },
            durationMs = vastAd.durationMs,
            universalAdId = vastAd.universalAdId,
            campaignId = vastAd.campaignId,
            source = vastAd.adSource,
            title = vastAd.title,
            csaiBitrateKbps = getSelectedBitrateKbpsForAdKey(AdReference(adPlayback.adBreakIndex, adPlayback.adIndex)),
            clickThroughUri = vastAd.clickThroughUrl?.let(Uri::parse),
        )

    // The position starts at 0 and the ad timer updates it.
    return InternalAdState.OngoingAd(
        ad = ad,
        adPositionMs = 0L,
        showAdLabel = vastAd.adType.shouldShowAdLabel(contentIsClip = contentIsClip),
        rawPosition = null,
    )
}
