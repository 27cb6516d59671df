/*
 * Reports playback to Nielsen through a NielsenApi. It builds app info and content metadata JSON,
 * then start launches coroutines that watch the player's paused state, ad state, playback position
 * and content duration. Metadata reaches Nielsen through the currentMetadataJson setter, which
 * calls reportMetadata; that skips repeats, sends stop between items and loads either ad or
 * content metadata. Playhead positions go through doNielsenCall, which queues them while
 * ongoingReportMetadata holds a job. The collectors share the mutable flags isAdBreak,
 * shouldTrackCurrentAd and contentMetadataSendingTime.
 */
package se.tv4.nordicplayer.analytics.nielsen

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.nielsen.app.sdk.IAppNotifier
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import org.json.JSONObject
import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.tracking.NielsenTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.util.currentAndPrevious
import se.tv4.nordicplayer.util.roundedToSeconds
import se.tv4.nordicplayer.util.sha512
import se.tv4.nordicplayer.util.shallowCopy
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.tracking.NielsenTrackingMetadata
import timber.log.Timber

/**
 * An ad is tracked only when its break's provider is not INSTREAM and its type reports
 * isTrackedAd.
 */
internal fun Ad.shouldTrack() =
    adBreak.adsProviderName.isTrackable() && type.isTrackedAd

private fun AdsProviderName.isTrackable() = this != AdsProviderName.INSTREAM

/**
 * The factory is called once, during construction, with the context, the app info JSON and the
 * logging notifier.
 */
internal class NielsenAnalyticsProvider(
    nielsenApiFactory: (
        context: Context,
        appInfo: JSONObject,
        appNotifier: IAppNotifier?,
    ) -> NielsenApi,
    player: LocalPlayer,
    trackingConfig: NielsenTrackingConfig,
    trackingMetadata: NielsenTrackingMetadata,
    playerInit: PlayerInit,
    playVideo: PlayVideo,
    context: Context,
    private val lifecycle: Lifecycle,
    private val coroutineScope: CoroutineScope,
) : AnalyticsProvider {

    private val player: LocalPlayer = player
    private val trackingConfig: NielsenTrackingConfig = trackingConfig
    private val trackingMetadata: NielsenTrackingMetadata = trackingMetadata
    private val playerInit: PlayerInit = playerInit
    private val playVideo: PlayVideo = playVideo
    /**
     * The setter cancels the previous job before storing the new one, so assigning null cancels
     * whatever was held. While a job is held, doNielsenCall queues calls instead of running them.
     */
    private var ongoingReportMetadata: Job? = null
        set(job) {
            field?.cancel()
            field = job
        }
    private val clientConfig: ClientConfig = playerInit.clientConfig

    /**
     * The app info JSON is handed to the SDK factory. nol_devDebug is added only when debug mode
     * is enabled.
     */
    private val appInfoJson: JSONObject = JSONObject()
        .put("appid", trackingConfig.appId)
        .put("appname", trackingConfig.appName)
        .put("appversion", clientConfig.appVersion)
        .apply {
            if (trackingConfig.enableDebugMode) {
                put("nol_devDebug", "DEBUG")
            }
        }

    /**
     * The notifier only logs SDK events.
     */
    private val listener: IAppNotifier = IAppNotifier { timestamp: Long, code: Int, description: String? ->
        Timber.d("onAppSdkEvent $timestamp $code $description")
    }

    /**
     * The userid is the sha512 of the current user id, or an empty value when there is no user.
     * isautoplay is "no" for user-initiated playback and "yes" otherwise. Later steps add "length"
     * and "pbstarttm" to this object before it is sent.
     */
    internal val contentMetadataJson: JSONObject = trackingMetadata.contentMetadata.shallowCopy
        .put("playerv", trackingConfig.appName)
        .put("plugv", clientConfig.appVersion)
        .put("userid", player.userSessionHandler.currentUserId?.sha512 ?: "")
        .put("isautoplay", if (playVideo.playbackOptions.userInitiatedPlayback) "no" else "yes")

    /**
     * Property initializers run in declaration order, so appInfoJson and listener must stay
     * declared above this line.
     */
    private val nielsenApi: NielsenApi = nielsenApiFactory(context, appInfoJson, listener)

    /**
     * On a restart, start skips play and the immediate content metadata, and destroy skips end.
     */
    internal val isRestart: Boolean = playVideo.playbackOptions.isRestart

    /**
     * Every assignment calls reportMetadata, even when the same object is assigned again. Repeats
     * are dropped there by comparing strings with sentMetadataJson.
     */
    internal var currentMetadataJson: JSONObject? = null
        private set(metadata) {
            field = metadata
            reportMetadata(metadata)
        }

    /**
     * Holds the last metadata passed to reportMetadata. reportStop resets it to null, so the next
     * metadata is sent even if it is unchanged.
     */
    private var sentMetadataJson: JSONObject? = null

    private var shouldTrackCurrentAd = false
    private var isAdBreak = false

    /**
     * islivestn decides when content metadata is first sent. With "y" it waits for the first
     * position, which fills pbstarttm. With "n" it waits for the duration, which fills length. Any
     * other value sends it at start.
     */
    private var contentMetadataSendingTime: ContentMetadataSendingTime =
        when (contentMetadataJson.optString("islivestn")) {
            "y" -> ContentMetadataSendingTime.WHEN_FIRST_POSITION_IS_KNOWN
            "n" -> ContentMetadataSendingTime.WHEN_DURATION_IS_KNOWN
            else -> ContentMetadataSendingTime.DEFAULT
        }

    /**
     * Holds calls deferred by doNielsenCall. They are replayed after each content metadata load.
     */
    private var pendingApiCalls: List<() -> Unit> = emptyList()

    private var isFirstReportedAd = true

    private enum class ContentMetadataSendingTime {
        DEFAULT,
        WHEN_FIRST_POSITION_IS_KNOWN,
        WHEN_DURATION_IS_KNOWN,
    }

    /**
     * pausedStartTimeMs is non-null while the state is not PLAYING. pausedDurationMs is the total
     * wall-clock time spent not playing.
     */
    private var pausedStartTimeMs: Long? = null
    private var pausedDurationMs = 0L

    /**
     * With startPaused, start is deferred to a coroutine that takes the first item of a flow
     * derived from player.isPaused. Otherwise tracking starts immediately.
     */
    init {
        if (playVideo.playbackOptions.startPaused) {
            coroutineScope.launch {
                NielsenAnalyticsProviderInvokeSuspendInlinedFilterClosure1x1(player.isPaused)
                    .take(1)
                    .collectLatest(NielsenAnalyticsProviderClosure1x2(this@NielsenAnalyticsProvider))
            }
        } else {
            start()
        }
    }

    /**
     * Sends play unless this is a restart, and sends content metadata right away only in DEFAULT
     * timing. It then launches six collectors in coroutineScope that update the shared state.
     */
    internal fun start() {
        if (!isRestart) {
            nielsenApi.play(trackingMetadata.channelInfo)
        }

        if (contentMetadataSendingTime == ContentMetadataSendingTime.DEFAULT && !isRestart) {
            currentMetadataJson = contentMetadataJson
        }

        coroutineScope.launch { trackMetadataWhenResumed(lifecycle) }
        coroutineScope.launch { trackStopWhenPaused() }
        coroutineScope.launch { trackAds() }
        coroutineScope.launch { handlePlaybackPausedTime() }
        coroutineScope.launch { trackPlayheadUpdates() }
        coroutineScope.launch { trackSendMetadataWhenDurationIsKnown() }
    }

    /**
     * Every non-PLAYING state resets the start time. For example, a pause at 10 000 ms followed by
     * play at 13 000 ms adds 3 000 ms to pausedDurationMs.
     */
    private suspend fun handlePlaybackPausedTime() {
        player.playbackState.collectLatest { playbackState ->
            if (playbackState == PlaybackState.PLAYING) {
                pausedStartTimeMs?.let { startTimeMs ->
                    pausedDurationMs += System.currentTimeMillis() - startTimeMs
                    pausedStartTimeMs = null
                }
            } else {
                pausedStartTimeMs = System.currentTimeMillis()
            }
        }
    }

    /**
     * repeatOnLifecycle runs the closure each time the lifecycle reaches RESUMED and cancels it
     * when the lifecycle drops below that state. The isFirstResume reference is shared across
     * those runs.
     */
    private suspend fun trackMetadataWhenResumed(lifecycle: Lifecycle) {
        val isFirstResume = AtomicReference<Boolean?>(true)
        lifecycle.repeatOnLifecycle(
            Lifecycle.State.RESUMED,
            NielsenAnalyticsProviderTrackMetadataWhenResumedClosure2(isFirstResume, this),
        )
    }

    /**
     * Every true value sends stop, unless the activity is finishing.
     */
    private suspend fun trackStopWhenPaused() {
        player.isPaused.collectLatest { isPaused ->
            if (isPaused) {
                reportStop()
            }
        }
    }

    /**
     * Each ad state is paired with the previous one. A change from an ad to none ends the break:
     * the flags are cleared and content metadata is resent. A new trackedAdIndex starts a new ad.
     * Re-emissions with the same index change nothing.
     */
    private suspend fun trackAds() {
        NielsenAnalyticsProviderTrackAdsInlinedMapClosure(player.internalAdState)
            .currentAndPrevious
            .collectLatest { (currentTrackedAd, previousTrackedAd) ->
                if (currentTrackedAd == null && previousTrackedAd != null) {
                    isAdBreak = false
                    shouldTrackCurrentAd = false
                    handleAdBreakEnded()
                } else if (currentTrackedAd != null &&
                    currentTrackedAd.trackedAdIndex != previousTrackedAd?.trackedAdIndex
                ) {
                    isAdBreak = true
                    shouldTrackCurrentAd = currentTrackedAd.shouldTrack()
                    reportAd(currentTrackedAd)
                }

                if (
                    currentTrackedAd?.position == AdPosition.PREROLL &&
                    currentTrackedAd.type != AdType.BUMPER
                ) {
                    isFirstReportedAd = false
                }
            }
    }

    /**
     * Live streams report wall-clock based positions; VOD streams report positions from the
     * player.
     */
    private suspend fun trackPlayheadUpdates() {
        if (playVideo.videoPlayback.video.isLive) {
            trackLivePlayheadUpdates()
        } else {
            trackVodPlayheadUpdates()
        }
    }

    /**
     * While paused the position is null and is dropped. Otherwise it is the playback real-time
     * epoch when known, or the current time minus total paused time, rounded to seconds.
     * distinctUntilChanged reports each second only once.
     */
    private suspend fun trackLivePlayheadUpdates() {
        combine(
            player.playbackRealTimeMsEpoch,
            player.playbackPosition.filterNotNull(),
        ) { playbackRealTimeMsEpoch, playbackPosition ->
            when {
                pausedStartTimeMs != null -> null
                playbackRealTimeMsEpoch != null -> playbackRealTimeMsEpoch.roundedToSeconds
                else -> (System.currentTimeMillis() - pausedDurationMs).roundedToSeconds
            }
        }.filterNotNull()
            .distinctUntilChanged()
            .collectLatest { position ->
                reportPosition(
                    positionS = position,
                    isLive = true,
                    isAd = player.internalAdState.value.ongoingAdOrNull() != null,
                )
            }
    }

    /**
     * Items are deduplicated by position, so an ad-state change alone at the same position is not
     * reported again.
     */
    private suspend fun trackVodPlayheadUpdates() {
        combine(
            NielsenAnalyticsProviderTrackVodPlayheadUpdatesInlinedMapClosure(player.playbackPosition),
            player.internalAdState,
            NielsenAnalyticsProviderTrackVodPlayheadUpdatesClosure3(),
        )
            .filterNotNull()
            .distinctUntilChangedBy { it.position }
            .collectLatest {
                reportPosition(
                    positionS = it.position,
                    isLive = false,
                    isAd = it.isAd,
                )
            }
    }

    /**
     * Runs only in WHEN_DURATION_IS_KNOWN mode and handles just the first non-null duration. For
     * example, 90 minutes gives a length of "5400". If an ad is playing, the switch to DEFAULT
     * lets handleAdBreakEnded send the metadata when the break ends.
     */
    private suspend fun trackSendMetadataWhenDurationIsKnown() {
        if (contentMetadataSendingTime != ContentMetadataSendingTime.WHEN_DURATION_IS_KNOWN) {
            return
        }
        player.contentDuration
            .filterNotNull()
            .combine(player.internalAdState) { contentDuration, ads ->
                contentDuration to ads
            }
            .filterNotNull()
            .take(1)
            .collectLatest { (contentDuration, ads) ->
                val contentLength = contentDuration?.value?.inWholeSeconds ?: 0L
                contentMetadataJson.put("length", "$contentLength")

                if (ads.ongoingAdOrNull() == null) {
                    currentMetadataJson = contentMetadataJson
                }
                contentMetadataSendingTime = ContentMetadataSendingTime.DEFAULT
            }
    }

    /**
     * Positions inside untracked ads are dropped. The first eligible position may set pbstarttm
     * before the playhead call.
     */
    private fun reportPosition(
        positionS: Long,
        isLive: Boolean,
        isAd: Boolean,
    ) {
        if (isAd && !shouldTrackCurrentAd) {
            return
        }
        Timber.d("Report position: $positionS isLive: $isLive isAd: $isAd")

        if (shouldUpdateMetadataForPosition(isLive, isAd)) {
            updateContentMetadata(positionS, isAd)
        }
        doNielsenCall {
            nielsenApi.setPlayheadPosition(positionS)
        }
    }

    /**
     * In first-position mode, a live position qualifies even during an ad, but a VOD position
     * qualifies only outside ads.
     */
    private fun shouldUpdateMetadataForPosition(
        isLive: Boolean,
        isAd: Boolean,
    ): Boolean {
        return (isLive || !isAd) &&
            contentMetadataSendingTime == ContentMetadataSendingTime.WHEN_FIRST_POSITION_IS_KNOWN
    }

    /**
     * Because the mode is already DEFAULT when handleAdBreakEnded runs, content metadata is
     * assigned even during an ad. In the non-ad case the second assignment matches
     * sentMetadataJson and is skipped.
     */
    private fun updateContentMetadata(
        positionS: Long,
        isAd: Boolean,
    ) {
        contentMetadataJson.put("pbstarttm", "$positionS")
        contentMetadataSendingTime = ContentMetadataSendingTime.DEFAULT

        if (!isAd) {
            currentMetadataJson = contentMetadataJson
        }

        handleAdBreakEnded()
    }

    /**
     * Content metadata is reassigned only once its timing is settled; the pending modes send it
     * themselves.
     */
    private fun handleAdBreakEnded() {
        if (contentMetadataSendingTime == ContentMetadataSendingTime.DEFAULT) {
            currentMetadataJson = contentMetadataJson
        }
    }

    /**
     * Ads without a trackedAdIndex, or ads that shouldTrack rejects, are skipped. adidx is
     * 1-based: index 0 in a break of 3 gives "1/3". Length is in whole seconds, so 15 500 ms gives
     * "15" and an unknown duration gives "0". assetid falls back to "empty".
     */
    private fun reportAd(trackedAd: Ad) {
        val trackedAdIndex = trackedAd.trackedAdIndex ?: return
        if (!trackedAd.shouldTrack()) {
            return
        }
        val adIndex =
            "${trackedAdIndex.value + 1}/${trackedAd.adBreak.trackedAdsCount}"
        Timber.d("AdIdx: $adIndex")

        val metadata = trackingMetadata.adMetadata.shallowCopy
            .put(
                "type",
                when (trackedAd.position) {
                    AdPosition.PREROLL -> "preroll"
                    else -> "midroll"
                },
            )
            .put("assetid", trackedAd.universalAdId?.trim() ?: "empty")
            .put("ad_campaign", trackedAd.campaignId)
            .put("length", "${(trackedAd.durationMs ?: 0) / 1000}")
            .put("adidx", adIndex)

        isAdBreak = true
        currentMetadataJson = metadata
    }

    /**
     * Clearing sentMetadataJson makes the next metadata count as new and be sent again.
     */
    private fun reportStop() {
        if (playerInit.isActivityFinishing()) {
            // Don't report Stop if we are about to close the player.
            return
        }
        Timber.d("Report stop")
        nielsenApi.stop()

        sentMetadataJson = null
    }

    /**
     * Comparing strings means an equal metadata value, or null again, is ignored. A stop is sent
     * between items, except before the first preroll ad. The value is recorded as sent even when
     * an untracked ad stops it from being loaded. Content loads replay the queued calls.
     */
    internal fun reportMetadata(metadata: JSONObject?) {
        if (metadata.toString() == sentMetadataJson.toString()) {
            return
        }

        val ongoingAd = player.internalAdState.value.ongoingAdOrNull()
        val isFirstAdInPlaylist = ongoingAd?.ad?.trackedAdIndex?.value == 0 &&
            ongoingAd.ad.position == AdPosition.PREROLL

        if (sentMetadataJson != null && isFirstAdInPlaylist != true) {
            reportStop()
        }

        sentMetadataJson = metadata
        ongoingReportMetadata = null

        if (isAdBreak && !shouldTrackCurrentAd) {
            return
        }

        metadata ?: return

        if (isAdBreak) {
            Timber.d("Report ad metadata: $metadata")
            nielsenApi.loadMetadata(metadata)
        } else {
            Timber.d("Report content metadata: $metadata")
            nielsenApi.loadMetadata(metadata)
            pendingApiCalls.forEach {
                it.invoke()
            }
            ongoingReportMetadata = null
        }
    }

    /**
     * Runs the call immediately when no job is held; otherwise it is appended to pendingApiCalls.
     */
    private fun doNielsenCall(api: () -> Unit) {
        if (ongoingReportMetadata == null) {
            api()
        } else {
            pendingApiCalls = pendingApiCalls + api
        }
    }

    /**
     * A restart sends nothing, so the Nielsen session continues without end.
     */
    override fun destroy(isRestart: Boolean, contentPosition: ContentTime?, contentDuration: ContentTime?) {
        if (isRestart) {
            return
        }

        Timber.d("Report end")
        nielsenApi.end()
    }
}
