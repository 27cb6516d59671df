/*
 * Turns Google IMA ad events, from a client-side AdsManager or a DAI StreamManager, into analytics
 * ad lifecycle calls. An optional ads loader sets `player` to its AdsManager once ads load, and
 * registerListeners then subscribes this adapter to that player's ad and error events. onAdEvent
 * maps each event to break start or stop, ad start, join, pause, resume, quartile, click, skip or
 * stop, and each stop clears per-ad state. currentAd is refreshed from selected events and feeds
 * the getters, while lastPosition, fireStartAfterPostRoll and fireBreakStartWhenIsPause carry
 * state from one event to a later one.
 */
package com.npaw.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.BaseManager
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.extensions.Log
import kotlin.math.roundToInt

@Suppress("MemberVisibilityCanPrivate")
open class ImaAdapter @JvmOverloads constructor(
        protected val adInsertionType: AdAdapter.InsertionType? = null,
        protected open var adsLoader: AdsLoader? = null) : AdAdapter<BaseManager>(null), AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    /**
     * Written by completed() with the finished ad's position, but left at POST once it holds POST,
     * so a later completion sets fireStartAfterPostRoll instead.
     */
    protected open var lastPosition: AdPosition? = null
    protected open var currentAd: Ad? = null
    /**
     * Read and cleared on the next RESUMED event, which fires start only if the resumed ad is a
     * pre-roll.
     */
    protected open var fireStartAfterPostRoll = false
    /**
     * Starts from the base class value, is replaced by the pod's ad total on LOADED, and is
     * restored by resetValues after every stop.
     */
    protected open var totalAds: Int? = super.getGivenAds()
    /**
     * True when a break started while content was paused; on STARTED the adapter fires join, then
     * pause, then clears it.
     */
    protected open var fireBreakStartWhenIsPause = false

    /**
     * The same instance is added in init and removed in unregisterListeners, so it must not be
     * replaced in between.
     */
    protected open val adsLoadedListener = AdsLoader.AdsLoadedListener {
        player = it.adsManager
    }

    override fun getAdProvider(): String {
        return "DFP"
    }

    override fun getAdCreativeId(): String? {
        return currentAd?.creativeId
    }

    /**
     * An insertion type given to the constructor wins; otherwise a StreamManager player reports
     * SERVER_SIDE and any other player, null included, reports CLIENT_SIDE.
     */
    override fun getAdInsertionType(): String? {
        return adInsertionType?.value
                ?: (if (player is StreamManager) InsertionType.SERVER_SIDE else InsertionType.CLIENT_SIDE).value
    }

    override fun getIsAdSkippable(): Boolean? {
        return currentAd?.isSkippable
    }

    override fun getBreaksTime(): List<*>? {
        val breaksTime = super.getBreaksTime()
        // AdsManager cue points are returned as IMA gives them, while StreamManager cue points are
        // converted from milliseconds to seconds, e.g. 90000 ms becomes 90.0; any other player
        // falls back to the base value.
        return when (val player = player) {
            is AdsManager -> player.adCuePoints
            is StreamManager -> ArrayList<Any>().apply {
                player.cuePoints.forEach {
                    add(it.startTimeMs / 1000.0)
                }
            }
            else -> breaksTime
        }
    }

    override fun getGivenAds(): Int? {
        return totalAds
    }

    override fun getGivenBreaks(): Int? {
        val givenBreaks = super.getGivenBreaks()
        // Counts the player's cue points, so for IMA one cue point is one break.
        return when (player) {
            is AdsManager -> (player as AdsManager).adCuePoints.size
            is StreamManager -> (player as StreamManager).cuePoints.size
            else -> givenBreaks
        }
    }

    override fun getPlayerName(): String {
        return "IMA"
    }

    override fun getDuration(): Double? {
        return currentAd?.duration
    }

    override fun getPosition(): AdPosition {
        // Pod index 0 gives PRE, -1 gives POST, any positive index gives MID, and a null index or
        // no current ad gives UNKNOWN.
        val position = currentAd?.let { currentAd ->
            when (val podIndex = currentAd.adPodInfo?.podIndex) {
                0 -> AdPosition.PRE
                -1 -> AdPosition.POST
                else -> {
                    if (podIndex != null && podIndex > 0) {
                        AdPosition.MID
                    } else {
                        AdPosition.UNKNOWN
                    }
                }
            }
        } ?: AdPosition.UNKNOWN
        // For DAI streams the pod index result is dropped in favour of the timing rule in
        // getDAIPosition.
        return if (player is StreamManager) getDAIPosition() else position
    }

    override fun getPlayhead(): Double? {
        // Prefers IMA's progress time; without a player or progress info it uses the viewability
        // delta in milliseconds, e.g. 2500 becomes 2.5.
        val response: Double? = player?.adProgressInfo?.let { adProgressInfo ->
            adProgressInfo.currentTime
        } ?: (adChronos.adViewability.getDeltaTime(false) / 1000.0)

        // A zero or negative playhead is reported as 0.0.
        response?.let { playhead ->
            if (playhead > 0) {
                return playhead
            }
        }
        return 0.0
    }

    override fun getTitle(): String? {
        return currentAd?.title
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.let { player ->
            player.addAdErrorListener(this)
            player.addAdEventListener(this)
        }
    }

    protected open fun resetValues() {
        totalAds = super.getGivenAds()
        currentAd = null
    }

    /**
     * Events of these types overwrite currentAd with the event's ad before dispatch, so the
     * getters describe the ad being reported; other types leave it unchanged.
     */
    private var updateAdEvents: List<AdEvent.AdEventType> = listOf(AdEvent.AdEventType.LOADED,
            AdEvent.AdEventType.STARTED,
            AdEvent.AdEventType.RESUMED,
            AdEvent.AdEventType.FIRST_QUARTILE,
            AdEvent.AdEventType.MIDPOINT,
            AdEvent.AdEventType.THIRD_QUARTILE,
            AdEvent.AdEventType.PAUSED,
            AdEvent.AdEventType.AD_PROGRESS,
            AdEvent.AdEventType.AD_BUFFERING,
            AdEvent.AdEventType.COMPLETED,
            AdEvent.AdEventType.TAPPED,
            AdEvent.AdEventType.CLICKED,
            AdEvent.AdEventType.SKIPPED)

    init {
        // Listeners added here are removed again in unregisterListeners.
        adsLoader?.let { adsLoader ->
            adsLoader.addAdsLoadedListener(adsLoadedListener)
            adsLoader.addAdErrorListener(this)
        }
        adFlags.isDelayAdBreakStart = true
    }

    protected open fun completed() {
        val lastP = lastPosition
        // Records the position of the ad that just ended unless a post-roll was already recorded.
        if (lastP != AdPosition.POST) lastPosition = getPosition()
        else fireStartAfterPostRoll = true

        // The stop reports the full ad duration as the playhead, e.g. "30.0", or "0.0" when the
        // duration is unknown.
        fireStop(hashMapOf("adPlayhead" to (getDuration()?.toDouble() ?: 0.0).toString()))
    }

    protected open fun fireAdBreakStartIMA() {
        // Captures whether content is paused at the moment the break starts, for the STARTED
        // handler.
        fireBreakStartWhenIsPause = this.videoAdapter?.playerAdapter?.flagsState?.isPaused == true
        fireAdBreakStart()
    }

    override fun fireStop(params: MutableMap<String, String>?) {
        // resetValues runs after the base stop, so every stop, whatever triggered it, clears
        // currentAd and totalAds.
        super.fireStop(params)
        resetValues()
    }

    override fun onAdError(adErrorEvent: AdErrorEvent) {
        Log.analytics.debug("[$adapterId] OnAdError: $adErrorEvent")

        // After the ad has started, errors are reported with IMA's numeric code; before that, only
        // load and response codes become manifest errors and other codes are ignored.
        if (flagsState.isStarted) {
            fireError(adErrorEvent.error.errorCode.errorNumber.toString(), adErrorEvent.error.message)
        } else {
            when (adErrorEvent.error.errorCode) {
                AdError.AdErrorCode.VAST_LOAD_TIMEOUT, AdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR ->
                    fireManifest(AdAdapter.ManifestError.NO_RESPONSE, adErrorEvent.error.message)

                AdError.AdErrorCode.VAST_EMPTY_RESPONSE ->
                    fireManifest(AdAdapter.ManifestError.EMPTY_RESPONSE, adErrorEvent.error.message)

                AdError.AdErrorCode.VAST_MALFORMED_RESPONSE,
                AdError.AdErrorCode.UNKNOWN_AD_RESPONSE ->
                    fireManifest(AdAdapter.ManifestError.WRONG_RESPONSE, adErrorEvent.error.message)
                else -> {
                }
            }
        }
    }

    override fun onAdEvent(event: AdEvent) {
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            Log.analytics.debug(event.type.toString())
        }

        if (updateAdEvents.contains(event.type)) currentAd = event.ad
        when (event.type) {
            AdEvent.AdEventType.LOADED -> {
                // Client-side LOADED falls through to fireStart only when the video adapter
                // reports its break already started; stream players always fall through.
                currentAd?.let { totalAds = it.adPodInfo.totalAds }
                if (player !is StreamManager && videoAdapter?.flagsState?.isAdBreakStarted != true) return
            }
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                // Once the ad is initialized, a break start is fired only when the video adapter
                // flag is explicitly false, not when it is null.
                if (adFlagsState.isAdInitialized) {
                    if (videoAdapter?.flagsState?.isAdBreakStarted == false) fireAdBreakStartIMA()
                } else {
                    fireAdBreakStartIMA()
                }

                // Falls through to fireStart for a null player, an AdsManager or a StreamManager.
                if (player != null && player !is AdsManager && player !is StreamManager)
                    return
            }
            AdEvent.AdEventType.AD_BREAK_STARTED -> {
                // Only starts the break here and never starts the ad.
                if (!adFlagsState.isAdInitialized || videoAdapter?.flagsState?.isAdBreakStarted == false) {
                    fireAdBreakStartIMA()
                }
                return
            }
            AdEvent.AdEventType.LOG -> {
                // LOG events carrying an error code other than "1009" are reported as ad errors.
                if (event.adData["errorCode"] != null && event.adData["errorCode"] != "1009")
                    fireError(event.adData["errorCode"], event.adData["errorMessage"], null)
                return
            }
            AdEvent.AdEventType.STARTED -> {
                fireJoin()
                if (fireBreakStartWhenIsPause) {
                    firePause()
                    fireBreakStartWhenIsPause = false
                }
                return
            }
            AdEvent.AdEventType.AD_PROGRESS -> {
                // Progress on an ad that started but never joined fires join, then resume.
                if ((flagsState.isStarted && !flagsState.isJoined)) {
                    fireJoin()
                    fireResume()
                }
                return
            }
            AdEvent.AdEventType.PAUSED -> {
                firePause()
                return
            }
            AdEvent.AdEventType.RESUMED -> {
                if (fireStartAfterPostRoll && getPosition() == AdPosition.PRE)
                    fireStart()
                fireStartAfterPostRoll = false

                fireResume()
                return
            }
            AdEvent.AdEventType.CLICKED -> {
                fireClick(getUrl())
                return
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                // Stops the ad before the break, so the break stop follows the ad stop.
                completed()
                fireAdBreakStop()
                return
            }
            AdEvent.AdEventType.COMPLETED -> {
                completed()
                return
            }
            AdEvent.AdEventType.SKIPPED -> {
                fireSkip()
                return
            }
            AdEvent.AdEventType.AD_BREAK_ENDED,
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                fireAdBreakStop()
                return
            }
            AdEvent.AdEventType.FIRST_QUARTILE -> {
                fireQuartile(1)
                return
            }
            AdEvent.AdEventType.MIDPOINT -> {
                fireQuartile(2)
                return
            }
            AdEvent.AdEventType.THIRD_QUARTILE -> {
                fireQuartile(3)
                return
            }
            else -> return
        }

        // Only LOADED and CONTENT_PAUSE_REQUESTED that pass their checks reach this call; every
        // other branch returns.
        fireStart()
    }

    override fun unregisterListeners() {
        super.unregisterListeners()

        player?.let {
            it.removeAdErrorListener(this)
            it.removeAdEventListener(this)
        }

        adsLoader?.let {
            it.removeAdErrorListener(this)
            it.removeAdsLoadedListener(adsLoadedListener)
        }
    }

    // Reads the click-through URL from the ad implementation through reflection
    protected open fun getUrl(): String? {
        // Returns null when there is no current ad; otherwise the field is looked up on the ad's
        // concrete class.
        val ad = currentAd ?: return null
        val field = ad.javaClass.getDeclaredField("clickThroughUrl")
        field.isAccessible = true
        return field.get(ad)?.toString()
    }

    protected open fun getDAIPosition(): AdPosition {
        var position = AdPosition.UNKNOWN
        // Live streams always report MID, whatever the ad's time offset.
        if (videoAdapter?.playerAdapter?.isLive() == true) {
            return AdPosition.MID
        }
        currentAd?.let { currentAd ->
            val timeOffset = currentAd.adPodInfo.timeOffset
            // An offset of zero means a pre-roll.
            if (timeOffset == 0.0) {
                position = AdPosition.PRE
            } else {
                val contentDuration = videoAdapter?.playerAdapter?.getDuration()?.toDouble()
                val adDuration = getDuration()
                // An ad that ends where the content ends is a post-roll
                if (contentDuration != null && adDuration != null
                        && timeOffset == (contentDuration.roundToInt() - adDuration.roundToInt()).toDouble()) {
                    position = AdPosition.POST
                }
            }
        }
        return position
    }

}
