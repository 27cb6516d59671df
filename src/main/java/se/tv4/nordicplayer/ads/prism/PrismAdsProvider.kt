/*
 * Turns a Prism ad session into stitched-ad state for the player. start loads the session and
 * picks live or VOD: a live session stores a poller config, and a VOD session stores its break
 * list directly. The adBreaks and streamPosition flows both follow livePoller, and toAdState
 * combines them into adState, which the collectors launched in init watch for changes. The
 * top-level helpers convert between raw player time, which includes stitched ads, and content
 * time. Live time is passed through unchanged, while VOD time has ad durations removed or added.
 * The tracking methods build VAST events against the break list current at the moment of the call.
 */
package se.tv4.nordicplayer.ads.prism

import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem

import java.io.IOException

import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.AdBreak
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.MediaItemWithPosition
import se.tv4.nordicplayer.ads.PauseAdData
import se.tv4.nordicplayer.ads.PauseAdEvent
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.ads.prism.data.getOrNull
import se.tv4.nordicplayer.ads.shouldShowAdLabel
import se.tv4.nordicplayer.ads.vmap.PrismAdGroupTrackingEvent
import se.tv4.nordicplayer.ads.vmap.PrismAdTrackingEvent
import se.tv4.nordicplayer.ads.vmap.VmapAdTracking
import se.tv4.nordicplayer.ads.vmap.VmapAdTrackingService
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.StreamType
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.currentAndPrevious
import se.tv4.nordicplayer.util.formatEpochTimestamp
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.AdReference
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.TrackedAdIndex
import se.tv4.nordicplayer.video.ms
import se.tv4.nordicplayer.video.plus
import se.tv4.nordicplayer.video.typeIsClip

import timber.log.Timber

// LIVE
private fun getLiveContentTimeFromRawTime(rawPosition: RawTime): ContentTime {
    // Live positions pass through unchanged, so no ad duration is ever subtracted.
    return ContentTime(rawPosition.value)
}

// LIVE
private fun getLiveRawTimeFromContentTime(contentPosition: ContentTime): RawTime {
    // Inverse of the live conversion above, and also the identity.
    return RawTime(contentPosition.value)
}

// VOD
internal fun getVODContentTimeFromRawTime(
    rawPosition: RawTime,
    adBreaks: List<InternalAdBreakMarker>,
): ContentTime {
    // The break containing the position, inclusive at both ends, so a position exactly at a
    // break's end still counts as inside it (unlike currentAdBreakIndex, which excludes the end).
    val current = adBreaks.firstOrNull { adBreak ->
        adBreak.startTime.value.ms <= rawPosition.value.ms && rawPosition.value.ms <= adBreak.getEndTime().value.ms
    }

    // Only breaks whose end lies strictly before the position count, and a break with no duration
    // adds zero.
    val elapsedAdDuration = adBreaks
        .filter { it.getEndTime().value < rawPosition.value }
        .sumOf { it.duration?.value?.ms ?: 0L }.milliseconds

    // Inside a break, content time freezes at the break start minus earlier ad time. With breaks
    // 0s(30s) and 120s(20s), raw 130s gives elapsed 30s and content 90s.
    if (current != null) {
        return ContentTime(current.startTime.value - elapsedAdDuration)
    }

    // After the breaks, raw 200s gives elapsed 50s and content 150s; the clamp keeps the result
    // from going below zero.
    val contentTime = (rawPosition.value - elapsedAdDuration).coerceAtLeast(0.milliseconds)

    return ContentTime(contentTime)
}

// VOD
private fun getVODRawTimeFromContentTime(
    contentPosition: ContentTime,
    adBreaks: List<se.tv4.nordicplayer.ads.prism.data.PrismAdBreak>,
): RawTime {
    // Walks breaks in list order, so it needs them sorted by start. Each added duration shifts the
    // running position, and later breaks are compared against the shifted value.
    var position = contentPosition
    adBreaks.forEach {
        // Strictly greater, so a content time equal to a break start stays before it. Content 90s
        // with breaks 0s(30s) and 120s(20s) becomes 120s, and 120 > 120 fails, so the result is
        // raw 120s.
        if (position.ms > it.start.inWholeMilliseconds) {
            position = position + it.duration
        }
    }
    return RawTime(position.value)
}


/**
 * A marker without a duration is treated as zero-length.
 */
private fun InternalAdBreakMarker.getEndTime(): RawTime {
    return this.startTime + (this.duration?.value ?: 0.milliseconds)
}

// VOD
internal fun PrismAdBreak.toInternalAdBreak(): InternalAdBreakMarker {
    return InternalAdBreakMarker(
        startTime = RawTime(this.start),
        duration = RawTime(this.duration),
    )
}

// VOD / LIVE
private fun List<PrismAdBreak>.currentAdBreakIndex(position: Duration): AdBreakIndex? {
    // Half-open [start, end) in whole milliseconds; returns the first matching index, or null when
    // the position is in no break.
    val idx = indexOfFirst {
        it.start.inWholeMilliseconds <= position.inWholeMilliseconds &&
            position.inWholeMilliseconds < it.end.inWholeMilliseconds
    }.takeIf { it >= 0 } ?: return null
    return AdBreakIndex(idx)
}

// VOD / LIVE
internal fun PrismAdBreak.relativeAdBreakStart(
    position: StreamPosition,
): Duration {
    // Live break times are epoch-based, so subtracting the stream's start epoch gives an offset
    // into the stream; for example, start epoch 1,000,000 ms and a break at 1,060,000 ms give 60s.
    // VOD times are already relative.
    return when (position) {
        is StreamPosition.Live -> start - (position.startTimeEpoch.toEpochMilliseconds()).milliseconds
        is StreamPosition.VOD -> start
    }
}

// VOD / LIVE
internal fun PrismAdBreak.relativeAdBreakEnd(
    position: StreamPosition,
): Duration {
    return when (position) {
        is StreamPosition.Live -> end - (position.startTimeEpoch.toEpochMilliseconds()).milliseconds
        is StreamPosition.VOD -> end
    }
}

// VOD / LIVE
internal fun PrismAdBreak.debugFormat(position: StreamPosition): String {
    // Live bounds print as epoch timestamps with a stitched flag based on whether the break has
    // ads; VOD bounds print as plain durations.
    return when (position) {
        is StreamPosition.Live -> "${Instant.fromEpochMilliseconds(start.inWholeMilliseconds).formatEpochTimestamp()}-" +
            "${Instant.fromEpochMilliseconds(end.inWholeMilliseconds).formatEpochTimestamp()} (${if (ads.isNotEmpty()) "stitched" else "non-stitched"})"

        is StreamPosition.VOD ->
            "$start-$end"
    }
}

/**
 * Server-side (stitched) ads from a Prism ad session: the session JSON names the manifest and the ad breaks
 * (polled for updates on live streams); the ad state follows the player's position through those breaks.
 * Pause ads and client-side ads come from [cSaiAdsProvider].
 */
internal class PrismAdsProvider(
    private val cSaiAdsProvider: AdsProvider?,
    private val coroutineScope: CoroutineScope,
    internal val player: LocalPlayer,
    internal val lifecycle: Lifecycle,
    private val playVideo: PlayVideo,
    internal val prismLoaderService: PrismLoaderService,
    private val stateDumpForLogging: () -> Map<String, String>,
    vmapAdTrackingService: VmapAdTrackingService,
) : AdsProvider {
    override val name: AdsProviderName = AdsProviderName.PRISM
    override val type: AdsProviderType = AdsProviderType.SSAI

    /**
     * Holds up to 10 errors and drops the oldest when full, so emitters never suspend on it.
     */
    internal val _recoverableError = MutableSharedFlow<PlaybackException>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val recoverableError: Flow<PlaybackException> = _recoverableError

    /**
     * Each value the tracker passes to this callback starts its own coroutine in coroutineScope.
     */
    private val adTracking = VmapAdTracking(vmapAdTrackingService, coroutineScope) {
        coroutineScope.launch(block = PrismAdsProviderAdTrackingClosure1x1(this, it))
    }

    /**
     * Set only by start for live sessions, and collected by the first coroutine launched in init.
     */
    private val livePollerConfig = MutableStateFlow<PrismLivePollerConfig?>(null)
    /**
     * A non-null value means live mode; the two time conversions branch on it, and destroy resets
     * it.
     */
    internal val livePoller = MutableStateFlow<PrismLiveAdBreakPoller?>(null)
    /**
     * Filled by start for VOD sessions.
     */
    internal val vodAdBreaks = MutableStateFlow<List<PrismAdBreak>>(emptyList())

    /**
     * transformLatest cancels the previous inner flow whenever livePoller changes. Eager sharing
     * with an empty initial list lets adBreaks.value be read at any time.
     */
    internal val adBreaks: StateFlow<List<PrismAdBreak>> = livePoller
        .transformLatest(PrismAdsProviderSpecialInlinedFlatMapLatestClosure2(this))
        .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * Stays null until a position is available; toAdState reports Uninitialized while it is null.
     */
    private val streamPosition: StateFlow<StreamPosition?> = livePoller
        .transformLatest(PrismAdsProviderSpecialInlinedFlatMapLatestClosure(this))
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Recomputed whenever either the break list or the position changes.
     */
    override val adState: StateFlow<InternalAdState> = combine(adBreaks, streamPosition, ::toAdState)
        .stateIn(coroutineScope, SharingStarted.Eagerly, InternalAdState.Uninitialized)

    /**
     * filterNotNull keeps this list empty until a position is known.
     */
    override val upcomingAdBreaks: StateFlow<List<InternalAdBreakMarker>> =
        combine(adBreaks, streamPosition.filterNotNull(), PrismAdsProviderUpcomingAdBreaksClosure())
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * Not shared, so each collector runs its own combine.
     */
    override val seekHandlerAdBreaks: Flow<List<SeekHandlerAdBreak>> =
        combine(adBreaks, streamPosition.filterNotNull(), PrismAdsProviderSeekHandlerAdBreaksClosure())

    /**
     * Uses the default overflow policy, so emit suspends once 10 events are buffered for a slow
     * subscriber.
     */
    private val _rawAdEvents = MutableSharedFlow<RawAdEvent>(extraBufferCapacity = 10)
    override val rawAdEvents: Flow<RawAdEvent> = _rawAdEvents

    override val adImmunityRemainingMs: StateFlow<Long?> = MutableStateFlow(null)

    /**
     * Filled by onAdEnded and read by toAdState to mark non-stitched breaks as seen.
     */
    private val _playedAds = mutableSetOf<AdReference>()
    override val playedAds: Set<AdReference>
        get() = _playedAds

    /**
     * Per ad, the quartile numbers already sent, so each is sent at most once; nothing here clears
     * it.
     */
    private val firedQuartiles = mutableMapOf<AdReference, MutableSet<Int>>()

    /**
     * Falls back to VOD formatting while the position is still unknown.
     */
    override val adsProviderStateDumpForLogging: Map<String, String>
        get() = mapOf("prismAdBreaks" to adBreaks.value.joinToString { it.debugFormat(streamPosition.value ?: StreamPosition.VOD(0.milliseconds)) })

    /**
     * The collectors run as long as coroutineScope lives; destroy does not cancel them.
     */
    init {
        coroutineScope.launch { livePollerConfig.collect(PrismAdsProviderClosure1x1(this@PrismAdsProvider)) }
        coroutineScope.launch { adState.collect(PrismAdsProviderClosure2x1(this@PrismAdsProvider)) }
        // Two streams derived from adState are each deduplicated and paired through
        // currentAndPrevious before reaching separate collectors.
        val ongoingAd = PrismAdsProviderSpecialInlinedMapClosure(adState)
        coroutineScope.launch {
            PrismAdsProviderInvokeSuspendInlinedMapClosure3x1(ongoingAd).distinctUntilChanged().currentAndPrevious
                .collect(PrismAdsProviderClosure3x2(this@PrismAdsProvider))
        }
        coroutineScope.launch {
            PrismAdsProviderInvokeSuspendInlinedMapClosure4x1(ongoingAd).distinctUntilChanged().currentAndPrevious
                .collect(PrismAdsProviderClosure4x2(this@PrismAdsProvider))
        }
    }

    @Throws(PlaybackException::class)
    override suspend fun start(mediaItem: MediaItem): MediaItemWithPosition {
        // Without an access URL no session can be loaded, so the error is fatal.
        val accessUrl = playVideo.videoPlayback.accessUrl
            ?: throw PlaybackException(
                "Prism access URL is empty",
                category = ErrorCategory.FATAL_ERROR,
                code = PlaybackException.CODE_AD_ERROR,
                metadata = stateDumpForLogging(),
            )
        // Only IOException is wrapped; any other exception from the loader propagates unchanged.
        val session = try {
            prismLoaderService.loadPrismAdSession(accessUrl.toUri())
        } catch (e: IOException) {
            throw PlaybackException(
                "Prism ad session failed to load",
                cause = e,
                category = ErrorCategory.FATAL_ERROR,
                code = PlaybackException.CODE_AD_ERROR,
                metadata = stateDumpForLogging(),
            )
        }
        Timber.d("Prism session: ${session.manifestUri}, ad breaks: ${session.adBreaks.size}, tracking: ${session.trackingUrl}")
        // Live needs both a tracking URL and a polling interval; if either is missing, the session
        // is handled as VOD.
        val isLive = session.trackingUrl != null && session.pollingInterval != null
        if (isLive) {
            // isLive guarantees both values are non-null here. Setting the config wakes the
            // collector launched in init.
            livePollerConfig.value = PrismLivePollerConfig(
                baseUrl = accessUrl,
                relativeUrl = session.trackingUrl!!,
                pollingInterval = session.pollingInterval!!,
                initialAdBreaks = session.adBreaks,
            )
        } else {
            vodAdBreaks.value = session.adBreaks
        }
        // buildUpon keeps every other field of the item and replaces only the URI with the session
        // manifest.
        return MediaItemWithPosition(
            mediaItem = mediaItem.buildUpon().setUri(session.manifestUri).build(),
            streamType = if (isLive) StreamType.PrismLive else StreamType.PrismVod,
        )
    }

    /**
     * Pause ads come only from the CSAI provider; this returns null when there is none.
     */
    override suspend fun loadPauseAd(): PauseAdData? = cSaiAdsProvider?.loadPauseAd()

    override fun handlePauseAdEvent(pauseAdEvent: PauseAdEvent) {
        cSaiAdsProvider?.handlePauseAdEvent(pauseAdEvent)
    }

    override fun getContentTimeFromRawTime(rawPosition: RawTime): ContentTime =
        if (livePoller.value != null) {
            getLiveContentTimeFromRawTime(rawPosition)
        } else {
            // The Prism breaks are converted to markers on every call.
            getVODContentTimeFromRawTime(rawPosition, adBreaks.value.map { it.toInternalAdBreak() })
        }

    override fun getRawTimeFromContentTime(contentPosition: ContentTime): RawTime =
        if (livePoller.value != null) {
            getLiveRawTimeFromContentTime(contentPosition)
        } else {
            getVODRawTimeFromContentTime(contentPosition, adBreaks.value)
        }

    /**
     * Stops the poller first, then clears it so the time conversions switch to the VOD branch, and
     * finally destroys the CSAI provider.
     */
    override fun destroy() {
        livePoller.value?.destroy()
        livePoller.value = null
        cSaiAdsProvider?.destroy()
    }

    /**
     * The outcomes are checked in order: no position gives Uninitialized, no containing break
     * gives NoOngoingAd, a break without ads gives NonStitchedAdBreak, a gap between ads gives
     * FillerAd, and otherwise OngoingAd.
     */
    private fun toAdState(adBreaks: List<PrismAdBreak>, position: StreamPosition?): InternalAdState {
        position ?: return InternalAdState.Uninitialized
        // Live positions are compared as epoch milliseconds because live break times are
        // epoch-based.
        val rawPosition = when (position) {
            is StreamPosition.Live -> position.positionEpoch.toEpochMilliseconds().milliseconds
            is StreamPosition.VOD -> position.position
        }
        val adBreakIndex = adBreaks.currentAdBreakIndex(rawPosition) ?: return InternalAdState.NoOngoingAd
        val prismAdBreak = adBreaks[adBreakIndex.value]
        // The break's start in milliseconds is used as the tag for non-ad states.
        val tag = prismAdBreak.start.inWholeMilliseconds
        if (prismAdBreak.ads.isEmpty()) {
            // The break counts as seen if any played ad shares its break index.
            return InternalAdState.NonStitchedAdBreak(tag, isSeen = _playedAds.any { it.adBreakIndex == adBreakIndex })
        }
        // Each ad covers [start, end), so a position between ads gives -1.
        val adIndex = prismAdBreak.ads.indexOfFirst { rawPosition >= it.start && rawPosition < it.end }
        // When getOrNull returns null for adIndex, the state is a filler tagged with the break
        // start.
        val prismAd = prismAdBreak.ads.getOrNull(adIndex) ?: return InternalAdState.FillerAd(tag)
        // trackedAdIndex is the ad's position within this subset, or null when the ad is not a
        // tracked type.
        val trackedAds = prismAdBreak.ads.filter { it.adType.isTrackedAd }
        val adBreak = AdBreak(
            adsProviderType = AdsProviderType.SSAI,
            adsProviderName = AdsProviderName.PRISM,
            startTime = prismAdBreak.relativeAdBreakStart(position),
            index = adBreakIndex,
            trackedAdsCount = trackedAds.size,
        )
        // An ad break start at or before zero (offset from stream start for live) is a preroll.
        val ad = Ad(
            adBreak = adBreak,
            type = prismAd.adType,
            creativeIndex = AdIndex(adIndex),
            trackedAdIndex = trackedAds.indexOf(prismAd).takeIf { it >= 0 }?.let(::TrackedAdIndex),
            position = if (adBreak.startTime <= 0.milliseconds) AdPosition.PREROLL else AdPosition.MIDROLL,
            durationMs = prismAd.duration.inWholeMilliseconds,
            universalAdId = prismAd.universalAdId,
            campaignId = prismAd.campaignId,
            source = prismAd.adSource,
            title = prismAd.title,
            clickThroughUri = prismAd.clickThroughUri,
        )
        // Offset into the current ad; an ad starting at 45s with raw position 52.5s gives 7500.
        return InternalAdState.OngoingAd(
            ad = ad,
            adPositionMs = (rawPosition - prismAd.start).inWholeMilliseconds,
            showAdLabel = prismAd.adType.shouldShowAdLabel(playVideo.typeIsClip()),
            rawPosition = rawPosition,
        )
    }

    internal suspend fun fireQuartileEvents(
        adBreakIndex: AdBreakIndex,
        adIndex: AdIndex,
        adBreak: PrismAdBreak,
        rawPosition: Duration,
    ) {
        val ad = adBreak.ads.getOrNull(adIndex) ?: return
        // Returning here avoids dividing by a zero duration.
        if (ad.duration <= Duration.ZERO) return
        // Duration divided by Duration, clamped to 0..3. A 20s ad at 12s in gives 48/20 = 2.4,
        // which truncates to 2. Completion is not sent here; onAdEnded sends COMPLETE.
        val quartile = ((rawPosition - ad.start) * 4 / ad.duration).toInt().coerceIn(0, 3)
        val fired = firedQuartiles.getOrPut(AdReference(adBreakIndex, adIndex)) { mutableSetOf() }
        // Sends every quartile up to the current one, so jumping into the third quartile also
        // sends the first and second, in order.
        for (quartileIndex in 1..quartile) {
            if (fired.add(quartileIndex)) {
                adTracking.trackAdEventsOfType(
                    PrismAdTrackingEvent(adBreaks.value, adBreakIndex, adIndex, QUARTILE_EVENTS[quartileIndex - 1]),
                )
                // May suspend while the raw event buffer is full.
                _rawAdEvents.emit(RawAdEvent.AdQuartileEvent(adIndex, quartileIndex))
            }
        }
    }

    internal fun onAdBreakStarted(adBreakIndex: AdBreakIndex) {
        Timber.d("Prism ad break $adBreakIndex started")
        // The event is built against adBreaks.value at call time.
        adTracking.trackAdBreakEventsOfType(
            PrismAdGroupTrackingEvent(adBreaks.value, adBreakIndex, VastTrackingEventType.BREAK_START),
        )
    }

    internal fun onAdBreakEnded(adBreakIndex: AdBreakIndex) {
        Timber.d("Prism ad break $adBreakIndex ended")
        adTracking.trackAdBreakEventsOfType(
            PrismAdGroupTrackingEvent(adBreaks.value, adBreakIndex, VastTrackingEventType.COMPLETE),
        )
    }

    internal fun onAdStarted(adReference: AdReference) {
        Timber.d("Prism ad $adReference started")
        // Sends the IMPRESSION for the referenced ad, looked up in the current break list.
        adTracking.trackAdEventsOfType(
            PrismAdTrackingEvent(adBreaks.value, adReference.adBreakIndex, adReference.adIndex, VastTrackingEventType.IMPRESSION),
        )
    }

    internal fun onAdEnded(adReference: AdReference) {
        Timber.d("Prism ad $adReference ended")
        // Recorded before tracking, and used by toAdState for the isSeen flag on non-stitched
        // breaks.
        _playedAds.add(adReference)
        adTracking.trackAdEventsOfType(
            PrismAdTrackingEvent(adBreaks.value, adReference.adBreakIndex, adReference.adIndex, VastTrackingEventType.COMPLETE),
        )
    }

    private companion object {
        /**
         * Indexed by quartile number minus one.
         */
        val QUARTILE_EVENTS = listOf(
            VastTrackingEventType.FIRST_QUARTILE,
            VastTrackingEventType.MIDPOINT,
            VastTrackingEventType.THIRD_QUARTILE,
        )
    }
}
