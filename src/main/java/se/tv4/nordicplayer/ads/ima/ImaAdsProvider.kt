/*
 * Turns IMA ad events into ad state, upcoming ad break positions and recoverable errors, each
 * exposed as a StateFlow for the player. A collector started during construction sends each event
 * to onAdStarted, finishAd, finishAdGroup or loadUpcomingAdBreaks. These methods share
 * currentAdGroupPosition and adBreakPhase, which describe the ad group now playing and are reset
 * when the group ends. Break positions are read from the ExoPlayer timeline, and start attaches
 * adsUri to the media item as its ads configuration. Pause ads are built from VAST XML by
 * parseFreeWheelVASTResp.
 */
package se.tv4.nordicplayer.ads.ima

import android.net.Uri
import android.util.Xml

import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType

import java.io.StringReader

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

import org.xmlpull.v1.XmlPullParser

import se.tv4.nordicplayer.ads.AdBreak
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdSource
import se.tv4.nordicplayer.ads.AdState
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.PauseAd
import se.tv4.nordicplayer.ads.UpcomingAdBreak
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.getMicrosToMillis
import se.tv4.nordicplayer.util.getSecondsToMillis
import se.tv4.nordicplayer.util.merge

import timber.log.Timber

internal abstract class ImaAdsProvider(
    private val adEvents: Flow<AdEvent>,
    internal val pauseAdEvents: Flow<PauseAdEvent>,
    private val coroutineScope: CoroutineScope,
    parentRecoverableError: StateFlow<PlaybackException?>,
    internal val localPlayer: LocalPlayer,
) : AdsProvider {

    companion object {
        /**
         * An ad lasting at most this many milliseconds counts as a bumper even if IMA does not
         * flag it, so 5500 ms is a bumper and 6001 ms is not.
         */
        private const val MAX_BUMPER_DURATION_MS = 6_000L
        private const val TYPICAL_BUMPER_COUNT = 2
    }

    override val type: AdsProviderType = AdsProviderType.CSAI

    /**
     * The first STARTED event of a group sets this and finishAdGroup clears it, so every ad in a
     * group keeps the first ad's preroll or midroll label.
     */
    private var currentAdGroupPosition: AdPosition? = null
    internal val _ongoingAdState = MutableStateFlow<AdState?>(null)
    override val ongoingAdState: StateFlow<AdState?> = _ongoingAdState

    /**
     * Counts the bumpers seen in the current group, stopping at the second one; it sets the ad
     * type and the totalAds adjustment in toAdBreak.
     */
    private var adBreakPhase = AdBreakPhase.NO_BUMPER

    internal val _recoverableError = MutableStateFlow<PlaybackException?>(null)
    /**
     * Errors raised here and errors from the parent flow are combined into one flow that starts at
     * null.
     */
    override val recoverableError: StateFlow<PlaybackException?> =
        merge(_recoverableError, parentRecoverableError, coroutineScope, null)

    private val _upcomingAdBreaks = MutableStateFlow<List<UpcomingAdBreak>>(listOf())
    override val upcomingAdBreaks: StateFlow<List<UpcomingAdBreak>> = _upcomingAdBreaks

    abstract val adsUri: Uri

    abstract val pauseAdsUri: Uri

    init {
        @Suppress("CheckResult")
        coroutineScope.launch {
            adEvents.collect {
                Timber.d("CollectAdEvent: $it")
                when (it.type) {
                    AdEventType.LOADED -> loadUpcomingAdBreaks()

                    // Both events clear the ongoing ad and reset the group position and bumper
                    // phase before the break list is rebuilt.
                    AdEventType.AD_BREAK_ENDED,
                    AdEventType.CONTENT_RESUME_REQUESTED,
                    -> {
                        finishAdGroup()
                        loadUpcomingAdBreaks()
                    }

                    AdEventType.STARTED -> {
                        onAdStarted(it, it.adVideoDurationMs)
                    }

                    AdEventType.COMPLETED -> finishAd()
                    // Progress only updates an ad that is already ongoing; if the state is null it
                    // stays null, and a missing position becomes 0.
                    AdEventType.AD_PROGRESS -> _ongoingAdState.value =
                        _ongoingAdState.value?.let { ongoingAd ->
                            ongoingAd.copy(positionMs = it.adPositionMs ?: 0)
                        }

                    // A failed fetch becomes a recoverable error with code A1001 and a player
                    // state dump, and event collection continues.
                    AdEventType.AD_BREAK_FETCH_ERROR -> {
                        _recoverableError.value = PlaybackException(
                            "IMA AD fetch error",
                            null,
                            "A1001",
                            localPlayer.getStateDumpForLogging(),
                        )
                    }

                    else -> {}
                }
            }
        }
        @Suppress("CheckResult")
        coroutineScope.launch {
            ongoingAdState.collectLatest { Timber.d("AdTest Ongoing ad state: $it") }
        }
        reportPauseAd()
    }

    internal fun onAdStarted(adData: AdEvent, videoDurationMs: Long?) {
        // A group position of exactly 0 ms gives PREROLL; null or any other value gives MIDROLL,
        // so no group is labelled as a postroll here.
        if (currentAdGroupPosition == null) {
            currentAdGroupPosition =
                if (adData.adGroupPositionMs == null || adData.adGroupPositionMs != 0L) {
                    AdPosition.MIDROLL
                } else {
                    AdPosition.PREROLL
                }
        }

        // With no Ad attached, the ongoing state is cleared and the bumper phase is left
        // unchanged.
        val currentAd = adData.ad ?: run {
            _ongoingAdState.value = null
            return
        }
        // A positive duration reported by the ad itself takes precedence over the video duration.
        val adDuration = currentAd.duration.takeIf { it > 0.0 }?.let {
            getSecondsToMillis(it)
        } ?: videoDurationMs
        val isBumper = currentAd.adPodInfo.isBumper ||
                adDuration != null && adDuration <= MAX_BUMPER_DURATION_MS
        if (isBumper) {

            // Only bumpers advance the phase: the first sets FIRST_BUMPER_ENCOUNTERED and the
            // second and later set SECOND_BUMPER_ENCOUNTERED. The phase is updated before
            // toAdState, so this ad's type and ad count already use the new phase.
            adBreakPhase = when (adBreakPhase) {
                AdBreakPhase.NO_BUMPER -> AdBreakPhase.FIRST_BUMPER_ENCOUNTERED
                AdBreakPhase.FIRST_BUMPER_ENCOUNTERED -> AdBreakPhase.SECOND_BUMPER_ENCOUNTERED
                AdBreakPhase.SECOND_BUMPER_ENCOUNTERED -> AdBreakPhase.SECOND_BUMPER_ENCOUNTERED
            }
        }
        _ongoingAdState.value =  toAdState(
            currentAd,
            isBumper,
            adDuration
        )
        Timber.d("NewAd state: ${_ongoingAdState.value}")
    }

    /**
     * Rebuilds the whole list on each call, with one entry per ad group in every period, placed at
     * the period's window position plus the group's time. For example, a period at 0 ms with a
     * group at 30000000 µs gives 30000 ms, and an empty timeline gives an empty list.
     */
    internal fun loadUpcomingAdBreaks() {

        // The same Period object is refilled by every getPeriod call, so its values must be read
        // before the next call.
        val timeline = Timeline.Period()
        val upcomingAdBreaks = mutableListOf<UpcomingAdBreak>()
        val timelineData = localPlayer.exoPlayer.currentTimeline


        for (periodIndex in 0 until timelineData.periodCount) {
            val mPeriod = timelineData.getPeriod(periodIndex, timeline)
            val position = mPeriod.positionInWindowMs
            for (adGroupIndex in 0 until mPeriod.adGroupCount) {
                val adBreakPosition = position + getMicrosToMillis(mPeriod.getAdGroupTimeUs(adGroupIndex))
                upcomingAdBreaks.add(UpcomingAdBreak(adBreakPosition, null))
            }
        }

        Timber.d("Upcoming ad breaks: $upcomingAdBreaks")
        _upcomingAdBreaks.value = upcomingAdBreaks
    }

    /**
     * Once any bumper has been seen, 2 is subtracted from totalAds with a floor of 1, in both
     * bumper phases. For example, 5 ads give 3 and 2 ads give max(1, 0) = 1.
     */
    private val AdPodInfo.toAdBreak
        get() = AdBreak(
            AdsProviderType.CSAI,
            name,
            podIndex,
            max(1, totalAds.minus(if (adBreakPhase == AdBreakPhase.NO_BUMPER) 0 else 2)),
            adsUri.toString(),
        )

    private fun toAdState(
        imaAd: Ad,
        isBumper: Boolean,
        durationMs: Long?,
    ) = AdState(
        ad = se.tv4.nordicplayer.ads.Ad(
            adBreak = imaAd.adPodInfo.toAdBreak,
            type = when {
                // A bumper stays BUMPER; after the second bumper, the non-bumper ads in the same
                // group become SPONSOR.
                isBumper -> AdType.BUMPER
                adBreakPhase == AdBreakPhase.SECOND_BUMPER_ENCOUNTERED -> AdType.SPONSOR
                else -> AdType.DEFAULT
            },
            position = imaAd.adPodInfo.adPosition - 1,
            adPosition = currentAdGroupPosition ?: AdPosition.MIDROLL,
            durationMs = durationMs,
            creativeId = imaAd.adId,
            source = AdSource.DEFAULT,
        ),
        positionMs = 0,
    )

    /**
     * Only the current ad is cleared; the group position and bumper phase stay, so the next ad in
     * the same group is judged against them.
     */
    internal fun finishAd() {
        _ongoingAdState.value = null
    }

    internal fun finishAdGroup() {
        finishAd()
        currentAdGroupPosition = null
        adBreakPhase = AdBreakPhase.NO_BUMPER
    }

    /**
     * Reads the whole document with namespace processing off, so tag names are matched exactly as
     * written. A later matching tag overwrites an earlier value, so the last MediaFile wins, and a
     * Tracking tag is kept only for the three listed event attributes.
     */
    internal fun parseFreeWheelVASTResp(xmlString: String): PauseAd? {
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(StringReader(xmlString))
        }

        var clickThroughUrl: String? = null
        var mediaUrl: String? = null
        var completedEventTrackingUrl: String? = null
        var closedEventTrackingUrl: String? = null
        var startEventTrackingUrl: String? = null

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "MediaFile" -> mediaUrl = parser.nextText()?.trim()
                    "ClickThrough" -> clickThroughUrl = parser.nextText()?.trim()
                    "Tracking" -> when (parser.getAttributeValue(null, "event")) {
                        "complete" -> completedEventTrackingUrl = parser.nextText()?.trim()
                        "close" -> closedEventTrackingUrl = parser.nextText()?.trim()
                        "acceptInvitation" -> startEventTrackingUrl = parser.nextText()?.trim()
                    }
                }
            }
            eventType = parser.next()
        }

        // A response with no MediaFile text yields no pause ad at all, even if tracking or
        // click-through URLs were found.
        if (mediaUrl.isNullOrEmpty()) {
            Timber.w("Invalid pause ad url: Empty VAST response found.")
            return null
        }

        return PauseAd(
            mediaUri = Uri.parse(mediaUrl),
            clickThroughUrl = clickThroughUrl,
            completedEventTrackingUrl = completedEventTrackingUrl,
            closeEventTrackingUrl = closedEventTrackingUrl,
            startEventTrackingUrl = startEventTrackingUrl,
        )
    }

    private fun reportPauseAd() {
        coroutineScope.launch {
            // Runs in a new coroutine of coroutineScope, so the init block returns without waiting
            // for the pause ad work.
            supervisorScope(ImaAdsProviderReportPauseAdClosure1x1(this@ImaAdsProvider))
        }
    }

    override suspend fun loadPauseAds(): PauseAd? {
        // Suspends until the supervisorScope block finishes and returns its result.
        return supervisorScope(ImaAdsProviderLoadPauseAdsClosure2(this))
    }

    /**
     * Copies the item through buildUpon, so every other setting stays as it was and only the ads
     * configuration is replaced by adsUri.
     */
    override suspend fun start(mediaItem: MediaItem): MediaItem {
        Timber.d("adsUri: $adsUri")
        return mediaItem.buildUpon()
            .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(adsUri).build())
            .build()
    }

    /**
     * Only clears the ongoing ad state; the collectors launched in init keep running for as long
     * as coroutineScope is active.
     */
    override fun destroy() {
        finishAd()
    }
}
