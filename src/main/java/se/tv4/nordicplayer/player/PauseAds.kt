/*
 * Manages pause ads: it loads one ad from the current ads provider into a preload slot, moves it
 * to the current slot while playback is not paused, and exposes the current ad through pauseAd
 * together with pause, ongoing-ad, playback and isPip state. Two collectors started in init run
 * the hide-on-resume flow and the promote-and-prefetch flow only while canShowPauseAds is true,
 * and flatMapLatest cancels them when it turns false. Each ad carries callbacks that report error,
 * impression, close and click events to the provider, and sentEvents records events per ad id to
 * suppress duplicates. release empties both slots and cancels any fetch in flight.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.PauseAdData
import se.tv4.nordicplayer.ads.PauseAdEvent
import se.tv4.nordicplayer.ads.PauseAdEventType
import timber.log.Timber

internal class PauseAds(
    private val coroutineScope: CoroutineScope,
    private val canShowPauseAds: Flow<Boolean?>,
    isPaused: Flow<Boolean>,
    adsProvider: Flow<AdsProvider?>,
    hasOngoingAd: Flow<Boolean>,
    playbackIsOngoing: Flow<Boolean>,
    isPip: Flow<Boolean>,
) {

    /**
     * fetchNextPauseAd checks this job so that only one load runs at a time.
     */
    private var fetchPauseAdJob: Job? = null
    /**
     * The preload slot is filled by a fetch, and while it holds an ad no new fetch starts.
     */
    private val _preloadedPauseAd = MutableStateFlow<PauseAd?>(null)
    /**
     * The current slot is set from the preload slot and emptied by the ad's close callback or by
     * release.
     */
    private val _loadedCurrentPauseAd = MutableStateFlow<PauseAd?>(null)
    private val sentEvents = PauseAdSentEvents()

    internal val debugState = combine(
        _loadedCurrentPauseAd,
        _preloadedPauseAd,
    ) { current, preloaded ->
        "current: ${current?.id}, preload: ${preloaded?.id}"
    }.stateIn(coroutineScope, SharingStarted.Eagerly, "")

    /**
     * This is shared eagerly so that fetchNextPauseAd can read pauseAd.value synchronously.
     */
    internal val pauseAd: StateFlow<PauseAd?> = combine(
        _loadedCurrentPauseAd,
        isPaused,
        hasOngoingAd,
        playbackIsOngoing,
        isPip,
        PauseAdsPauseAdClosure(),
    ).stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        null,
    )

    // Hides the current pause ad when playback resumes and fetches the next one
    private val closePauseAdOnPlay = combine(
        adsProvider.filterNotNull(),
        isPaused,
    ) { adsProvider: AdsProvider, isPaused: Boolean ->

        if (isPaused) return@combine
        // onHide is called on resume, but the current slot itself is not emptied here.
        _loadedCurrentPauseAd.value?.onHide?.invoke()
        fetchNextPauseAd(adsProvider)
    }

    // Promotes a preloaded pause ad to the current one while paused, then fetches the next one
    private val prefetchNextPauseAd = combine(
        adsProvider.filterNotNull(),
        this@PauseAds.canShowPauseAds.filterNotNull(),
        _loadedCurrentPauseAd,
        _preloadedPauseAd,
        isPaused,
    ) {
            adsProvider: AdsProvider,
            _: Boolean,
            currentPauseAd: PauseAd?,
            preloadedPauseAd: PauseAd?,
            isPaused: Boolean,
        ->
        if (currentPauseAd == null && preloadedPauseAd != null && !isPaused) {
            // This runs only when not paused and the current slot is empty; emptying the preload
            // slot afterwards lets the fetchNextPauseAd call below start a new load.
            _loadedCurrentPauseAd.value = preloadedPauseAd
            _preloadedPauseAd.value = null
        }
        fetchNextPauseAd(adsProvider)
    }

    init {
        coroutineScope.launch {
            this@PauseAds.canShowPauseAds.filterNotNull().flatMapLatest {
                if (it) closePauseAdOnPlay else emptyFlow()
            }.collect()
        }
        coroutineScope.launch {
            this@PauseAds.canShowPauseAds.filterNotNull().flatMapLatest {
                if (it) prefetchNextPauseAd else emptyFlow()
            }.collect()
        }
    }

    fun release() {
        _loadedCurrentPauseAd.value = null
        _preloadedPauseAd.value = null
        fetchPauseAdJob?.cancel()
        fetchPauseAdJob = null
    }

    private fun fetchNextPauseAd(adsProvider: AdsProvider) {
        // The guards are checked in order: a fetch is already running, a current ad exists while
        // pauseAd holds null, or an ad is already preloaded.
        if (fetchPauseAdJob?.isActive == true) return
        if (_loadedCurrentPauseAd.value != null && pauseAd.value == null) return
        if (_preloadedPauseAd.value != null) return

        fetchPauseAdJob?.cancel()
        fetchPauseAdJob = coroutineScope.launch {
            _preloadedPauseAd.also {
                // If loadPauseAd returns null, null is stored, which leaves the slot empty so a
                // later emission tries again.
                val pauseAd = adsProvider.loadPauseAd()?.toPauseAdState(adsProvider)
                Timber.d("Fetched pause ad: $pauseAd")
                it.value = pauseAd
            }
        }
    }

    private fun PauseAdData.toPauseAdState(adsProvider: AdsProvider): PauseAd =
        PauseAd(
            this@toPauseAdState.id,
            this@toPauseAdState.imageUri,
            this@toPauseAdState.clickThroughUri,
            {
                sendPauseAdEvent(adsProvider, this@toPauseAdState, PauseAdEventType.Error)
            },
            {
                if (shouldSendImpression(this@toPauseAdState)) {
                    sendPauseAdEvent(adsProvider, this@toPauseAdState, PauseAdEventType.Impression)
                }
            },
            {
                // Close empties the current slot at most once per ad, and only after some earlier
                // event; the empty slot then lets prefetchNextPauseAd promote the preloaded ad.
                if (shouldSendClose(this@toPauseAdState)) {
                    _loadedCurrentPauseAd.value = null
                    sendPauseAdEvent(adsProvider, this@toPauseAdState, PauseAdEventType.Close)
                }
            },
            {
                sendPauseAdEvent(adsProvider, this@toPauseAdState, PauseAdEventType.Click)
            },
        )

    /**
     * This is true only while nothing is recorded for the id, so any earlier event, even an error,
     * suppresses the impression.
     */
    private fun shouldSendImpression(pauseAdData: PauseAdData) =
        sentEvents.get(pauseAdData.id) == null

    /**
     * This needs a recorded event that is not Close: after an impression the first close passes
     * and a second one does not.
     */
    private fun shouldSendClose(pauseAdData: PauseAdData) =
        sentEvents.get(pauseAdData.id) != null &&
            sentEvents.get(pauseAdData.id) != PauseAdEventType.Close

    private fun sendPauseAdEvent(
        adsProvider: AdsProvider,
        pauseAdData: PauseAdData,
        type: PauseAdEventType,
    ) {
        // Other events are still sent without an impression; only a warning is logged.
        if (type != PauseAdEventType.Impression && sentEvents.get(pauseAdData.id) == null) {
            Timber.w("Pause ad event $type without prior impression, sending anyway")
        }
        // The event is recorded before the provider is notified, so the should-send checks see it
        // at once.
        sentEvents.add(pauseAdData.id, type)
        adsProvider.handlePauseAdEvent(PauseAdEvent(type, pauseAdData))
    }
}
