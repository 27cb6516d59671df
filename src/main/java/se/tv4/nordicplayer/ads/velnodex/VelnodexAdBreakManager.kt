/*
 * Turns callbacks from the velnodex ad-management session into the player's ad model. Break and
 * advert start and end callbacks build AdBreak and Ad values and publish them through adState.
 * Tracking callbacks become RawAdEvent emissions, and session errors are passed to a coroutine on
 * the main dispatcher. While an advert plays, a polling coroutine rewrites the ongoing ad state
 * with the playhead offset every 250 ms. The ongoing break, ongoing advert, buffering flag and
 * polling job are cleared together by finishAdBreak, and each ended advert is added to playedAds.
 */
package se.tv4.nordicplayer.ads.velnodex

import android.net.Uri
import com.velnodex.admanagement.Advert
import com.velnodex.admanagement.AnalyticEventObserver
import com.velnodex.admanagement.AnalyticEventObserver.SessionError
import com.velnodex.admanagement.Session
import com.velnodex.admanagement.TrackingErrors
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.AdBreak
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdSource
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.ads.shouldShowAdLabel
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.AdReference
import se.tv4.nordicplayer.video.TrackedAdIndex
import se.tv4.nordicplayer.video.typeIsClip
import timber.log.Timber

/**
 * Construction starts collecting the player's playback state in coroutineScope, and that
 * collection lasts until the scope is cancelled, because destroy does not cancel it.
 */
class VelnodexAdBreakManager(
    internal val player: LocalPlayer,
    private val coroutineScope: CoroutineScope,
    initiallyAlreadyPlayedAds: Set<AdReference> = emptySet(),
) {
    /**
     * With no replay and no extra buffer, emit suspends until every current subscriber has taken
     * the event, and the event is lost if there are none. Emissions from callbacks are therefore
     * made inside launched coroutines.
     */
    internal val _rawAdEvents = MutableSharedFlow<RawAdEvent>()
    val rawAdEvents: SharedFlow<RawAdEvent> = _rawAdEvents

    /**
     * Starts as Uninitialized, moves to OngoingAd at advert start and to NoOngoingAd at advert
     * end, and returns to Uninitialized whenever finishAdBreak runs.
     */
    private val _adState = MutableStateFlow<InternalAdState>(InternalAdState.Uninitialized)
    val adState: StateFlow<InternalAdState> = _adState

    /**
     * Makes AdBufferingStarted and AdBufferingEnded alternate, because each is emitted only when
     * this flag actually changes.
     */
    private var isAdBuffering = false
    private var ongoingAdvert: Advert? = null

    /**
     * Up to 10 errors wait for slow collectors, and after that the oldest is dropped, so emitting
     * never suspends.
     */
    internal val _recoverableError = MutableSharedFlow<PlaybackException>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val recoverableError: Flow<PlaybackException> = _recoverableError

    /**
     * toMutableSet copies the constructor's set, so later additions do not change the caller's
     * set.
     */
    private val _playedAds: MutableSet<AdReference> = initiallyAlreadyPlayedAds.toMutableSet()
    /**
     * Refers to the same set instance, so readers see adverts added later by onAdvertEnd.
     */
    var playedAds: Set<AdReference> = _playedAds

    /**
     * Advanced with ++ when a break starts, and overwritten from the session's break position when
     * an advert is found there.
     */
    private var currentAdBreakIndex = AdBreakIndex(0)
    /**
     * Reset at each break start and advanced with ++ before each published ad, so quartile events
     * use the latest advert's value.
     */
    private var currentCreativeIndex = AdIndex(0)

    // Replacing the job cancels the previous one
    private var adPositionUpdatesJob: Job? = null
        set(value) {
            // Cancels the old job before the new one is stored, so at most one polling loop writes
            // adState. Assigning null only stops polling.
            field?.cancel()
            field = value
        }
    /**
     * Set to PREROLL only for a break starting at 0 ms, and finishAdBreak resets it to MIDROLL.
     */
    private var adPosition: AdPosition = AdPosition.MIDROLL

    private var ongoingAdBreak: AdBreak? = null

    init {
        // Follow the player's playback state for the lifetime of the scope
        coroutineScope.launch {
            // collectLatest cancels the handling of a previous playback state when a newer one
            // arrives.
            player.playbackState.collectLatest(VelnodexAdBreakManagerClosure1x1(this@VelnodexAdBreakManager))
        }
    }

    /**
     * Does nothing when no advert is ongoing or the advert has no linear creative.
     */
    fun onAdClicked() {
        Timber.d("Ad clicked: ${ongoingAdvert?.linearCreative?.clickThroughUrl}")
        ongoingAdvert?.linearCreative?.onClickThrough()
    }

    fun destroy() {
        finishAdBreak()
    }

    /**
     * onAdvertStart publishes an ad only while ongoingAdBreak is set, so an advert reported
     * without a preceding break start still moves the counters and starts polling but leaves
     * adState unchanged.
     */
    val eventObserver = object : AnalyticEventObserver {
        override fun onAdvertBreakStart(adBreak: com.velnodex.admanagement.AdBreak?, session: Session) {
            Timber.d("onAdvertBreakStart")
            currentCreativeIndex = AdIndex(0)
            // A null break leaves ongoingAdBreak null, which also makes checkAdBufferingStarted a
            // no-op. For example, a break starting at 0 becomes a PREROLL and one at 30000 becomes
            // a MIDROLL at 30 s. trackedAdsCount counts only adverts whose type is a tracked ad.
            ongoingAdBreak = adBreak?.let { yadBreak ->
                adPosition =
                    if (yadBreak.start == 0L) AdPosition.PREROLL else AdPosition.MIDROLL
                AdBreak(
                    adsProviderType = AdsProviderType.SSAI,
                    adsProviderName = AdsProviderName.VELNODEX,
                    startTime = yadBreak.start.milliseconds,
                    index = ++currentAdBreakIndex,
                    trackedAdsCount = yadBreak.adverts.count { getAdType(it).isTrackedAd },
                )
            }
        }

        override fun onAdvertBreakEnd(session: Session) {
            Timber.d("onAdvertBreakEnd")
            finishAdBreak()
        }

        override fun onAdvertStart(advert: Advert, session: Session) {
            Timber.d("onAdvertStart $advert")
            ongoingAdvert = advert
            val universalAdId = advert.linearCreative?.universalAdIds
                ?.firstOrNull()?.value

            val adType = getAdType(advert)
            val adSource = getAdSource(advert)
            val adReference = getAdReference(advert, session)
            val trackedAdIndex = getTrackedAdIndex(advert, session)
            // Keeps the previous break index when the advert is not found in any linear break.
            currentAdBreakIndex = adReference?.adBreakIndex ?: currentAdBreakIndex
            // A property named AdTitle gives the title, defaulting to "Unknown". params maps every
            // property name to its value, and with associate a later duplicate name overwrites an
            // earlier one.
            val adTitle = advert.properties.firstOrNull { it.name == "AdTitle" }?.value ?: "Unknown"

            Timber.d("Start ad, title: $adTitle, trackedAdIndex: $trackedAdIndex, type: $adType, source: $adSource")

            ongoingAdBreak?.let { adBreak ->
                _adState.value =
                    InternalAdState.OngoingAd(
                        ad = Ad(
                            adBreak = adBreak,
                            type = adType,
                            trackedAdIndex = trackedAdIndex,
                            creativeIndex = ++currentCreativeIndex,
                            position = adPosition,
                            durationMs = advert.duration,
                            universalAdId = universalAdId,
                            campaignId = advert.linearCreative.advertIdentifier,
                            source = adSource,
                            title = adTitle,
                            clickThroughUri = advert.linearCreative.clickThroughUrl?.trim()
                                ?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) },
                            params = advert.properties.associate { it.name to it.value },
                        ),
                        adPositionMs = advert.start,
                        showAdLabel = adType.shouldShowAdLabel(player.video.value?.typeIsClip() == true),
                        rawPosition = null,
                    )
            }
            // The advert's offset is measured from the player position at this moment, and a null
            // position counts as 0.
            startAdPositionUpdates(adStartTime = player.currentPlaybackPositionMs ?: 0L)
        }

        override fun onAdvertEnd(session: Session) {
            Timber.d("onAdvertEnd")
            // Captured before ongoingAdvert is cleared so the advert can still be looked up in the
            // session.
            val endedAdvert = ongoingAdvert
            checkAdBufferingEnded()
            ongoingAdvert = null
            adPositionUpdatesJob = null
            _adState.value = InternalAdState.NoOngoingAd
            // Falls back to the counters when the advert is not in the session. A duplicate
            // reference leaves the set unchanged.
            _playedAds.add(
                endedAdvert
                    ?.let { getAdReference(it, session) }
                    ?: AdReference(
                        adBreakIndex = currentAdBreakIndex,
                        adIndex = currentCreativeIndex,
                    ),
            )
        }

        override fun onAnalyticUpdate(session: Session) {
            Timber.d("onAnalyticUpdate")
        }

        // Given the same cleanup as a normal break end, so polling stops and adState returns to
        // Uninitialized.
        override fun onEarlyReturn(adBreak: com.velnodex.admanagement.AdBreak, session: Session) {
            Timber.w("onEarlyReturn: $adBreak")
            finishAdBreak()
        }

        override fun onSessionError(error: SessionError?, session: Session) {
            Timber.w("onSessionError: $error")
            // A null or unlisted error falls through to the catch-all code.
            val errorCodeString = when (error) {
                SessionError.TIMEOUT -> "Y1001"
                SessionError.UNRESOLVED_BREAK -> "Y1005"
                SessionError.PARSING_ERROR -> "Y1006"
                else -> "Y1008"
            }
            coroutineScope.launch(
                Dispatchers.Main,
                block = VelnodexAdBreakManagerEventObserverOnSessionErrorClosure1x1(
                    this@VelnodexAdBreakManager,
                    error,
                    errorCodeString,
                ),
            )
        }

        override fun onTrackingError(error: TrackingErrors.Error, session: Session) {
            Timber.e("onTrackingError: $error")
        }

        override fun onTrackingEvent(type: String, session: Session) {
            Timber.d("onTrackingEvent: $type")
            // Only "loaded" and the three quartile names produce events, and other tracking types
            // are only logged.
            val rawAdEvent = when (type) {
                "loaded" -> RawAdEvent.AdManifestLoaded
                "firstQuartile" -> RawAdEvent.AdQuartileEvent(
                    creativeIndex = currentCreativeIndex,
                    quartileIndex = 1,
                )

                "midpoint" -> RawAdEvent.AdQuartileEvent(
                    creativeIndex = currentCreativeIndex,
                    quartileIndex = 2,
                )

                "thirdQuartile" -> RawAdEvent.AdQuartileEvent(
                    creativeIndex = currentCreativeIndex,
                    quartileIndex = 3,
                )

                else -> null
            }
            rawAdEvent?.let { event ->
                coroutineScope.launch(
                    block = VelnodexAdBreakManagerEventObserverOnTrackingEventClosure1x1x1(
                        this@VelnodexAdBreakManager,
                        event,
                    ),
                )
            }
        }

        // Scans linear breaks in session order and returns the first match by Advert equality,
        // using zero-based indices. For example, the second advert of the first linear break gives
        // break 0, ad 1.
        private fun getAdReference(
            advert: Advert,
            session: Session,
        ): AdReference? {
            session.getAdBreaks(com.velnodex.admanagement.AdBreak.BreakType.LINEAR)
                .forEachIndexed { adBreakIndex, adBreak ->
                    adBreak.adverts.forEachIndexed { adIndex, ad ->
                        if (ad == advert) {
                            return AdReference(
                                adBreakIndex = AdBreakIndex(adBreakIndex),
                                adIndex = AdIndex(adIndex),
                            )
                        }
                    }
                }
            return null
        }

        /**
         * @return The index of the advert among the tracked ads of its linear break, or null if not found
         */
        private fun getTrackedAdIndex(
            advert: Advert,
            session: Session,
        ): TrackedAdIndex? = session.getAdBreaks(com.velnodex.admanagement.AdBreak.BreakType.LINEAR)
            .firstNotNullOfOrNull { adBreak ->
                adBreak.adverts
                    .filter { getAdType(it).isTrackedAd }
                    .indexOf(advert)
                    .takeIf { it != -1 }
                    ?.let { TrackedAdIndex(it) }
            }
    }

    /**
     * Runs at most MAX_AD_DURATION_MS / AD_POSITION_UPDATE_INTERVAL_MS = 600000 / 250 = 2400
     * checks, which is about ten minutes of delays, and then finishes the whole break.
     */
    private fun startAdPositionUpdates(adStartTime: Long) {
        adPositionUpdatesJob = coroutineScope.launch {
            var numberOfTimesChecked = 0L
            while (numberOfTimesChecked < MAX_AD_DURATION_MS / AD_POSITION_UPDATE_INTERVAL_MS) {
                delay(AD_POSITION_UPDATE_INTERVAL_MS)
                // A tick with a null position is skipped but still counted. The state is updated
                // only while it is OngoingAd. For example, a start at 120000 and a playhead at
                // 125250 give adPositionMs 5250.
                player.currentPlaybackPositionMs?.let { playbackPositionMs ->
                    _adState.value.ongoingAdOrNull()?.let { ad ->
                        _adState.value = ad.copy(
                            adPositionMs = playbackPositionMs - adStartTime,
                            rawPosition = player.streamSwitchAwarePlayheadMs.value?.milliseconds,
                        )
                    }
                }
                numberOfTimesChecked += 1
            }
            // Reached only if no advert end or break end cancelled the loop first.
            finishAdBreak()
        }
    }

    /**
     * Buffering is ended first so a pending AdBufferingEnded is emitted. When called from the
     * polling job itself, clearing adPositionUpdatesJob cancels that job, but the remaining
     * non-suspending lines still run.
     */
    private fun finishAdBreak() {
        checkAdBufferingEnded()
        ongoingAdBreak = null
        ongoingAdvert = null
        adPositionUpdatesJob = null
        _adState.value = InternalAdState.Uninitialized
        adPosition = AdPosition.MIDROLL
    }

    /**
     * Only takes effect inside a break and on the first call. Repeated calls emit nothing until
     * checkAdBufferingEnded resets the flag.
     */
    internal fun checkAdBufferingStarted() {
        when {
            ongoingAdBreak == null -> return
            isAdBuffering -> return
            else -> isAdBuffering = true
        }
        coroutineScope.launch {
            _rawAdEvents.emit(RawAdEvent.AdBufferingStarted)
        }
    }

    /**
     * Does not require an ongoing break, so buffering can still be closed while finishAdBreak
     * clears the break.
     */
    internal fun checkAdBufferingEnded() {
        when {
            !isAdBuffering -> return
            else -> isAdBuffering = false
        }
        coroutineScope.launch {
            _rawAdEvents.emit(RawAdEvent.AdBufferingEnded)
        }
    }

    companion object {
        /**
         * Ten minutes, the upper bound on how long position polling runs for one advert.
         */
        private const val MAX_AD_DURATION_MS = 10 * 60_000L
        private const val AD_POSITION_UPDATE_INTERVAL_MS = 250L

        /**
         * Looks two levels down the advert's extensions for a CreativeParameters node with a child
         * whose name attribute is "adtype", ignoring case. Unrecognised values give TRAILER for
         * filler adverts and DEFAULT otherwise. A missing parameter gives DEFAULT even for
         * fillers.
         */
        fun getAdType(advert: Advert): AdType = advert.extensions.children.firstNotNullOfOrNull { child ->
            child.children.firstNotNullOfOrNull { grandchild ->
                if (grandchild.name == "CreativeParameters") {
                    grandchild.children.firstNotNullOfOrNull { creativeParameterNode ->
                        if (creativeParameterNode.attributes["name"]?.lowercase() == "adtype") {
                            when (creativeParameterNode.innerText.lowercase()) {
                                "trailer" -> AdType.TRAILER
                                "sponsor" -> AdType.SPONSOR
                                "bumper" -> AdType.BUMPER
                                else -> when {
                                    advert.isFiller -> AdType.TRAILER
                                    else -> AdType.DEFAULT
                                }
                            }
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
            }
        } ?: AdType.DEFAULT

        /**
         * PROGRAMMATIC as soon as any extension has a child named exactly "Programmatic", whatever
         * that child contains.
         */
        fun getAdSource(advert: Advert): AdSource = advert.extensions.children.firstNotNullOfOrNull { child ->
            child.children.find { grandchild -> grandchild.name == "Programmatic" }
                ?.let { AdSource.PROGRAMMATIC }
        } ?: AdSource.DEFAULT
    }
}
