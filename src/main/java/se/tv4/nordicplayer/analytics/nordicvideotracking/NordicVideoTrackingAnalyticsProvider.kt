/*
 * Reports viewing sessions to a tracking API by watching the player's playback state, position and
 * duration flows and turning updates into tracking events. The constructor starts four collectors
 * in coroutineScope. Three are driven by the lifecycle and one by the FINISHED state, and three of
 * them share the flow built for PLAYING. Every path ends in trackEvent, which drops events the
 * event type rejects during an ad and sends the rest asynchronously. prepareTrackingData builds
 * each payload and advances one sequence counter that all paths share, and destroy can send a
 * final session end.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.CustomAnalyticsEvent
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.tracking.NordicVideoTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.util.repeatWhenStopped
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.ms
import se.tv4.nordicplayer.video.tracking.NordicVideoTrackingMetadata

internal class NordicVideoTrackingAnalyticsProvider internal constructor(
    internal val nordicVideoTrackingApi: NordicVideoTrackingApi,
    internal val player: LocalPlayer,
    internal val nordicVideoTrackingDeviceId: StateFlow<String?>,
    trackingConfig: NordicVideoTrackingConfig,
    internal val trackingMetadata: NordicVideoTrackingMetadata,
    playerInit: PlayerInit,
    private val playVideo: PlayVideo,
    lifecycle: Lifecycle,
    private val coroutineScope: CoroutineScope,
    private val longLivingCoroutineScope: CoroutineScope,
) : AnalyticsProvider {
    /**
     * Chosen once at construction from the client device type. TV, STB_TELIA and STB_DNA map to
     * BIGSCREEN, TABLET maps to TABLET, and any other type maps to MOBILE.
     */
    private val videoPlatform: NordicVideoTrackingVideoPlatform = when (playerInit.clientConfig.deviceType) {
        DeviceType.TV, DeviceType.STB_TELIA, DeviceType.STB_DNA -> NordicVideoTrackingVideoPlatform.BIGSCREEN
        DeviceType.TABLET -> NordicVideoTrackingVideoPlatform.TABLET
        else -> NordicVideoTrackingVideoPlatform.MOBILE
    }

    /**
     * Fixed identifier sent as playerId in every payload that prepareTrackingData builds.
     */
    private val playerId = "nordic-android-player 2550.3"
    /**
     * Starts at 1, and prepareTrackingData post-increments it, so the first payload carries 1 and
     * the second carries 2. The counter is shared by events from every collector and from destroy.
     */
    private var sequenceNumber: Int = 1

    /**
     * Set by destroy before any final event is queued. It can be read from outside this class.
     */
    internal var isDestroyed: Boolean = false

    /**
     * Installed in the context of each coroutine that trackEvent launches for sending.
     */
    private val errorHandler: CoroutineExceptionHandler =
        NordicVideoTrackingAnalyticsProviderSpecialInlinedCoroutineExceptionHandlerClosure(CoroutineExceptionHandler.Key)

    /**
     * Starts from the config value and can be changed afterwards, since it is an internal var.
     */
    internal var isUserLoggedIn: Boolean = trackingConfig.isUserLoggedIn

    init {
        // Built once and passed to three of the collectors below, while the FINISHED collector
        // gets a flow of its own.
        val playingStateFlow = getPlaybackPositionAndContentDuration(player, PlaybackState.PLAYING)
        // Each collector runs in its own coroutine, so one suspended inside a lifecycle loop does
        // not hold back the others.
        coroutineScope.launch {
            trackStartAndProgressWhenResumed(lifecycle, playingStateFlow)
        }
        coroutineScope.launch {
            trackEndWhenBackgrounded(lifecycle, playingStateFlow)
        }
        coroutineScope.launch {
            trackEndWhenFinished(getPlaybackPositionAndContentDuration(player, PlaybackState.FINISHED))
        }
        coroutineScope.launch {
            trackEndWhenEndCreditStarts(lifecycle, playingStateFlow)
        }
    }

    /**
     * Handle Custom Events from app
     */
    override fun handleCustomEvent(event: CustomAnalyticsEvent) {
        // Adds nothing to the default handling in AnalyticsProvider.
        super.handleCustomEvent(event)
    }

    override fun handleExternalError(exception: PlaybackException, isFatal: Boolean) {
        super.handleExternalError(exception, isFatal)
    }

    /**
     * Sends SESSION_END only when the player is not restarting and both position and duration are
     * known. For example, destroy(true, pos, dur) or destroy(false, null, dur) only marks the
     * provider destroyed.
     */
    override fun destroy(isRestart: Boolean, contentPosition: ContentTime?, contentDuration: ContentTime?) {
        isDestroyed = true
        if (!isRestart && contentPosition != null && contentDuration != null) {
            trackEvent(NordicVideoTrackingEventType.SESSION_END, contentPosition, contentDuration)
        }
    }

    /**
     * combine emits only after all three sources have emitted at least once, and then again on
     * each change to any of them. Null positions are filtered out first, so nothing is produced
     * until the player reports a position. The requested playbackState is passed to the wrapping
     * closure together with the combined flow.
     */
    private fun getPlaybackPositionAndContentDuration(player: LocalPlayer, playbackState: PlaybackState): Flow<PlaybackPositionUpdate> =
        NordicVideoTrackingAnalyticsProviderGetPlaybackPositionAndContentDurationInlinedFilterClosure(
            combine(
                player.playbackState,
                player.playbackPosition.filterNotNull(),
                player.contentDuration,
                NordicVideoTrackingAnalyticsProviderGetPlaybackPositionAndContentDurationClosure(),
            ),
            playbackState,
        )

    private suspend fun trackStartAndProgressWhenResumed(lifecycle: Lifecycle, playbackInfoFlow: Flow<PlaybackPositionUpdate>) {
        // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and cancels
        // it when the lifecycle falls below that state, so collection begins afresh after every
        // resume.
        lifecycle.repeatOnLifecycle(
            Lifecycle.State.RESUMED,
            NordicVideoTrackingAnalyticsProviderTrackStartAndProgressWhenResumedClosure2(playbackInfoFlow, this),
        )
    }

    private suspend fun trackEndWhenEndCreditStarts(lifecycle: Lifecycle, playbackInfoFlow: Flow<PlaybackPositionUpdate>) {
        // Because of take(1), at most one update is handled per resumed period. combine also waits
        // until both the end-credits flow and the playback flow have emitted, and a later resume
        // can handle another update.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val endCreditsStartFlow =
                NordicVideoTrackingAnalyticsProviderTrackEndWhenEndCreditStartsInvokeSuspendInlinedFilterClosure2x1(player.endCreditsState.filterNotNull())
            endCreditsStartFlow.combine(playbackInfoFlow, NordicVideoTrackingAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x2())
                .take(1) // Only take the first update
                .collectLatest(NordicVideoTrackingAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x3(this@NordicVideoTrackingAnalyticsProvider))
        }
    }

    private suspend fun trackEndWhenBackgrounded(lifecycle: Lifecycle, playbackInfoFlow: Flow<PlaybackPositionUpdate>) {
        lifecycle.repeatWhenStopped {
            val endCreditsFlow =
                NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedInvokeSuspendInlinedFilterClosure2x1(player.endCreditsState.filterNotNull())
            endCreditsFlow.combine(playbackInfoFlow, NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure2x2())
                .take(1) // Only take the first update
                .collectLatest(NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure2x3(this@NordicVideoTrackingAnalyticsProvider))
        }

        // This launch runs only after repeatWhenStopped returns, because that call suspends. It
        // pairs playback state with content duration and handles only the first combined value.
        coroutineScope.launch {
            NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedInvokeSuspendInlinedFilterClosure3x1(player.playbackState)
                .combine(player.contentDuration, NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure3x2())
                .take(1) // Only take the first update
                .collectLatest(NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure3x3(this@NordicVideoTrackingAnalyticsProvider))
        }
    }

    private suspend fun trackEndWhenFinished(playbackInfoFlow: Flow<PlaybackPositionUpdate>) {
        // take(1) makes this collector handle a single update and then complete, so this path
        // sends at most one SESSION_END. If the duration is null, the position falls back to 0 ms
        // and prepareTrackingData reports videoLength 0.
        playbackInfoFlow
            .take(1)
            .collect { contentUpdate ->
                // The finished position is reported as the content duration
                trackEvent(
                    eventType = NordicVideoTrackingEventType.SESSION_END,
                    contentTime = contentUpdate.duration ?: ContentTime(0.toDuration(DurationUnit.MILLISECONDS)),
                    contentDuration = contentUpdate.duration,
                )
            }
    }

    internal fun trackEvent(eventType: NordicVideoTrackingEventType, contentTime: ContentTime, contentDuration: ContentTime? = null) {
        // The ad state is read at call time, not when the event is later sent.
        val hasOngoingAd = player.internalAdState.value.ongoingAdOrNull() != null
        // shouldSkipEvent decides which event types are dropped during an ad. A skipped event
        // never reaches prepareTrackingData, so it does not use up a sequence number.
        if (eventType.shouldSkipEvent(hasOngoingAd)) return

        // trackEvent returns at once. The send runs on longLivingCoroutineScope rather than
        // coroutineScope, and its block executes in the Dispatchers.IO context.
        longLivingCoroutineScope.launch(errorHandler) {
            withContext(
                Dispatchers.IO,
                NordicVideoTrackingAnalyticsProviderTrackEventClosure1x1(
                    this@NordicVideoTrackingAnalyticsProvider,
                    eventType,
                    contentTime,
                    contentDuration,
                ),
            )
        }
    }

    /**
     * Builds one payload and takes the next sequence number. sessionId falls back to an empty
     * string when the video has no tracking metadata, videoLength falls back to 0 without a
     * duration, and ads is always false. For example, if the counter holds 3, this payload carries
     * 3 and the next one carries 4.
     */
    internal fun prepareTrackingData(
        eventType: NordicVideoTrackingEventType,
        contentTime: ContentTime,
        contentDuration: ContentTime?,
        deviceId: String,
    ) = NordicVideoTrackingData(
        sequenceNumber = sequenceNumber++,
        sessionId = playVideo.videoPlayback.videoTrackingMetadata?.nordicVideoTrackingMetadata?.sessionId ?: "",
        deviceId = deviceId,
        videoPlatform = videoPlatform,
        playerId = playerId,
        videoId = trackingMetadata.videoId,
        serviceName = trackingMetadata.serviceName,
        videoLength = contentDuration?.ms ?: 0,
        currentPosition = contentTime.ms,
        live = trackingMetadata.isLive,
        ads = false,
        eventType = eventType,
        entityType = trackingMetadata.entityType,
    )
}
