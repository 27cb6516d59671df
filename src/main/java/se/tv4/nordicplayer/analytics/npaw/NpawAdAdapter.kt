/*
 * Reports ad playback to the NPAW ad analytics adapter by turning the player's ad state changes,
 * raw ad events and ExoPlayer callbacks into AdAdapter fire calls. One coroutine compares each ad
 * state with the previous one to detect a break starting, a break ending, a creative switch, or an
 * ad already playing. A second coroutine maps raw ad events to manifest, quartile, click and
 * buffering reports. A Player.Listener forwards play, pause and errors while an ad plays, and is
 * removed when the lifecycle is destroyed. The safe* wrappers suppress repeated or out-of-sequence
 * calls using isAdStarted, the break flag held by videoAdapter, and ExoPlayer's isPlayingAd.
 */
package se.tv4.nordicplayer.analytics.npaw

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.npaw.analytics.video.ads.AdAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.EmptyAdResponseException
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.util.currentAndPrevious
import se.tv4.nordicplayer.util.millisToSeconds
import se.tv4.nordicplayer.util.isNotFoundException
import se.tv4.nordicplayer.video.AdIndex
import timber.log.Timber

internal class NpawAdAdapter(
    private val localPlayer: LocalPlayer,
    lifecycle: Lifecycle,
    coroutineScope: CoroutineScope,
) : AdAdapter<LocalPlayer>(localPlayer) {

    /**
     * Read from internalAdState on each access, so the getters describe the ad ongoing at call
     * time, or null outside an ad.
     */
    private val currentAd: InternalAdState.OngoingAd?
        get() = localPlayer.internalAdState.value.ongoingAdOrNull()

    /**
     * Set by safeFireAdStart and cleared by safeFireAdStop, so each fireStart is followed by at
     * most one fireStop.
     */
    private var isAdStarted = false
    /**
     * Creative already reported as joined; cleared when a break ends so the same index in a later
     * break is joined again.
     */
    private var joinCalledForCreativeIndex: AdIndex? = null

    init {
        coroutineScope.launch {
            localPlayer.internalAdState.currentAndPrevious.collectLatest { (newState, oldState) ->
                val newAd = newState?.ongoingAdOrNull()
                val oldAd = oldState?.ongoingAdOrNull()
                // First matching branch wins; e.g. moving from creative 0 to creative 1 inside a
                // break takes the third branch (stop, init, start), and join for creative 1 comes
                // later from the fourth branch or a quartile.
                when {
                    newAd != null && oldAd == null -> {
                        safeFireAdBreakStart()
                        safeAdInit()
                        safeFireAdStart(newAd.ad.params.toMutableMap())
                    }
                    // Content resume runs after fireAdBreakStop so its own break check sees the
                    // break as ended.
                    newAd == null && oldAd != null -> {
                        safeFireAdStop()
                        safeFireAdBreakStop()
                        safeFireContentResume()
                        joinCalledForCreativeIndex = null
                    }
                    // Only a creative change inside a flagged break restarts the ad; otherwise the
                    // state falls through to the join check.
                    newAd != null && newAd.ad.creativeIndex != oldAd?.ad?.creativeIndex && isInAdBreak() -> {
                        safeFireAdStop()
                        safeAdInit()
                        safeFireAdStart(newAd.ad.params.toMutableMap())
                    }
                    // A position past zero means the ad is actually playing; onAdJoin ignores
                    // repeats for the same creative, so growing positions report join once.
                    newAd != null && newAd.adPositionMs > 0 -> {
                        onAdJoin(newAd.ad.creativeIndex)
                    }
                }
            }
        }

        coroutineScope.launch {
            localPlayer.rawAdEvents.collect { event ->
                when (event) {
                    is RawAdEvent.AdManifestLoaded -> {
                        Timber.d("Ad fireManifest")
                        fireManifest()
                    }
                    is RawAdEvent.AdManifestError -> {
                        Timber.d("Ad fireManifest error")
                        // EmptyAdResponseException maps to EMPTY_RESPONSE, a not-found exception
                        // to NO_RESPONSE, anything else to WRONG_RESPONSE.
                        fireManifest(
                            when (event.exception) {
                                is EmptyAdResponseException -> ManifestError.EMPTY_RESPONSE
                                else -> {
                                    if (event.exception.isNotFoundException()) {
                                        ManifestError.NO_RESPONSE
                                    } else {
                                        ManifestError.WRONG_RESPONSE
                                    }
                                }
                            }
                        )
                    }
                    is RawAdEvent.AdQuartileEvent -> {
                        // Quartiles also trigger join in case no state update carried a position;
                        // the per-creative check stops duplicates.
                        onAdJoin(event.creativeIndex)
                        Timber.d("Ad fireQuartile: ${event.quartileIndex}")
                        fireQuartile(event.quartileIndex)
                    }
                    is RawAdEvent.AdClickEvent -> {
                        Timber.d("Ad fireClick: ${event.clickthroughUrl}")
                        fireClick(event.clickthroughUrl)
                    }
                    is RawAdEvent.AdBufferingStarted -> {
                        Timber.d("Ad fireBufferBegin")
                        // The stall is also reported as a custom event on the content adapter,
                        // only when one is attached.
                        videoAdapter?.run { fireCustomEvent(NpawCustomEvent(eventName = NpawCustomEventName.AD_STALLED)) }
                        fireBufferBegin()
                    }
                    is RawAdEvent.AdBufferingEnded -> {
                        Timber.d("Ad fireBufferEnd")
                        fireBufferEnd()
                    }
                }
            }
        }

        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The pause and resume wrappers drop these calls unless ExoPlayer is playing an
                // ad.
                if (isPlaying) safeFireResume() else safeFirePause()
            }
            override fun onPlayerErrorChanged(error: PlaybackException?) {
                // A null error, sent when an error is cleared, and errors outside ads are not
                // reported here.
                if (localPlayer.exoPlayer.isPlayingAd && error != null) {
                    Timber.d("Ad fireError")
                    fireError(
                        "A1001",
                        error.message,
                        null,
                        error,
                    )
                }
            }
        }
        localPlayer.exoPlayer.addListener(listener)
        // Removing the listener on destroy keeps the ExoPlayer from calling into this adapter
        // after the lifecycle ends.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                localPlayer.exoPlayer.removeListener(listener)
            }
        })
    }

    /**
     * False when no videoAdapter is attached, which makes break start always allowed and break
     * stop a no-op.
     */
    internal fun isInAdBreak(): Boolean = videoAdapter?.flagsState?.isAdBreakStarted ?: false

    override fun getAdCreativeId(): String? = currentAd?.ad?.universalAdId.also {
        Timber.d("Ad creative id: $it")
    }

    override fun getPlayerName(): String = "nordic-android-player"
    override fun getPlayerVersion(): String = "2550.3"

    override fun getDuration(): Double? = currentAd?.ad?.durationMs?.millisToSeconds.also {
        Timber.d("Ad duration: $it")
    }

    /**
     * The player's own PREROLL and MIDROLL map to NPAW PRE and MID; with no ongoing ad the result
     * is UNKNOWN.
     */
    override fun getPosition(): AdPosition = when (currentAd?.ad?.position) {
        se.tv4.nordicplayer.ads.AdPosition.PREROLL -> AdPosition.PRE
        se.tv4.nordicplayer.ads.AdPosition.MIDROLL -> AdPosition.MID
        null -> AdPosition.UNKNOWN
    }.also {
        Timber.d("Ad position: $it")
    }

    override fun getTitle(): String? = currentAd?.ad?.title.also {
        Timber.d("Ad title: $it")
    }

    /**
     * Sends join followed by resume once per creative index.
     */
    private fun onAdJoin(creativeIndex: AdIndex) {
        if (joinCalledForCreativeIndex == creativeIndex) return
        joinCalledForCreativeIndex = creativeIndex
        safeFireJoin()
        safeFireResume()
    }

    private fun safeFireJoin() {
        Timber.d("Ad fireJoin")
        fireJoin()
    }

    internal fun safeAdInit() {
        Timber.d("Ad fireAdInit")
        fireAdInit()
    }

    private fun safeFireResume() {
        // Play-state changes during content must not reach the ad adapter.
        if (!localPlayer.exoPlayer.isPlayingAd) return
        Timber.d("Ad fireResume")
        fireResume()
    }

    private fun safeFirePause() {
        if (!localPlayer.exoPlayer.isPlayingAd) return
        Timber.d("Ad firePause")
        firePause()
    }

    internal fun safeFireAdBreakStart() {
        // The break flag guards against a second break start while one is open.
        if (!isInAdBreak()) {
            Timber.d("Ad fireAdBreakStart")
            fireAdBreakStart()
        }
    }

    internal fun safeFireAdBreakStop() {
        if (isInAdBreak()) {
            Timber.d("Ad fireAdBreakStop")
            fireAdBreakStop()
        }
    }

    internal fun safeFireAdStart(params: MutableMap<String, String>) {
        // Start is sent only once until a matching stop.
        if (!isAdStarted) {
            Timber.d("Ad fireStart")
            fireStart(params)
            isAdStarted = true
        }
    }

    internal fun safeFireAdStop() {
        if (isAdStarted) {
            isAdStarted = false
            Timber.d("Ad fireStop")
            fireStop()
        }
    }

    internal fun safeFireContentResume() {
        // Content resumes only after the break flag is cleared.
        if (!isInAdBreak()) {
            Timber.d("Content fireResume")
            videoAdapter?.playerAdapter?.fireResume()
        }
    }
}
