package se.tv4.nordicplayer.analytics.wire

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.tracking.WireTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.repeatWhenPaused
import se.tv4.nordicplayer.video.PlayVideo

/**
 * WireAnalyticsProvider is responsible for tracking and sending various analytics events
 * related to video playback, such as session start, session end, and session progress.
 */

class WireAnalyticsProvider(
    wireApiFactory: (baseUrl: String, clientName: String) -> WireApi,
    internal val player: LocalPlayer,
    internal val trackingConfig: WireTrackingConfig,
    private val playerInit: PlayerInit,
    private val playVideo: PlayVideo,
    lifecycle: Lifecycle,
    private val coroutineScope: CoroutineScope,
    private val longLivingCoroutineScope: CoroutineScope,
) : AnalyticsProvider {

    internal val wireApi: WireApi = wireApiFactory(trackingConfig.endpointUrl,trackingConfig.clientName)

    /**
     * Any device type not listed here is reported as MOBILE.
     */
    private val videoPlatform: WireVideoPlatform = when (playerInit.clientConfig.deviceType) {
        DeviceType.TV, DeviceType.STB_TELIA, DeviceType.STB_DNA -> WireVideoPlatform.BIGSCREEN
        DeviceType.TABLET -> WireVideoPlatform.TABLET
        else -> WireVideoPlatform.MOBILE
    }

    /**
     * This fixed identifier is sent with every event.
     */
    private val playerId = "NeoPlayer 2409.2-release"

    private var sequenceNumber: Int = 1
    private val errorHandler: CoroutineExceptionHandler =
        WireAnalyticsProviderSpecialInlinedCoroutineExceptionHandlerClosure(CoroutineExceptionHandler.Key)

    private var isUserLoggedIn = trackingConfig.isUserLoggedIn

    init {
        // A single flow is shared by the start/progress, pause and end-credit trackers, and each
        // collection subscribes to the player sources on its own. It emits only while the player
        // is PLAYING and a non-null position is known.
        val playbackPositionAndDurationWhenResumedFlow =
            getPlaybackPositionAndContentDuration(player, PlaybackState.PLAYING)

        coroutineScope.launch {
            trackStartAndProgressWhenResumed(
                lifecycle,
                playbackPositionAndDurationWhenResumedFlow
            )
        }
        coroutineScope.launch {
            trackEndWhenPaused(lifecycle, playbackPositionAndDurationWhenResumedFlow)
        }
        // This tracker is not tied to the lifecycle. take(1) inside sends the session end only for
        // the first FINISHED emission.
        coroutineScope.launch {
            trackEndWhenFinished(
                getPlaybackPositionAndContentDuration(
                    player,
                    PlaybackState.FINISHED
                )
            )
        }
        coroutineScope.launch {
            trackEndWhenEndCreditStarts(lifecycle, playbackPositionAndDurationWhenResumedFlow)
        }
    }

    /**
     * The coroutines started in init are not cancelled here; they end with the scopes that were
     * passed in.
     */
    override fun destroy() {
        super.destroy()
    }

    /**
     * Combines the player's position, while in the given state, with the content duration.
     *
     * @param player The player instance.
     * @param state The PlaybackState to filter on.
     * @return A Flow of Pairs containing playback position and content duration.
     */
    private fun getPlaybackPositionAndContentDuration(
        player: LocalPlayer,
        state: PlaybackState
    ): Flow<Pair<Long, Long?>> =
        WireAnalyticsProviderGetPlaybackPositionAndContentDurationInlinedFilterClosure(player.playbackState, state)
            .combine(
                player.playbackPositionMs.filterNotNull(),
                WireAnalyticsProviderGetPlaybackPositionAndContentDurationClosure2()
            )
            .combine(player.contentDurationMs, ::Pair)

    private suspend fun trackStartAndProgressWhenResumed(
        lifecycle: Lifecycle,
        playbackPositionAndDurationWhenResumedFlow: Flow<Pair<Long, Long?>>
    ) {
        // Collection is cancelled when the lifecycle drops below RESUMED and starts again on the
        // next resume.
        lifecycle.repeatOnLifecycle(
            Lifecycle.State.RESUMED,
            WireAnalyticsProviderTrackStartAndProgressWhenResumedClosure2(
                playbackPositionAndDurationWhenResumedFlow,
                this
            )
        )
    }

    private suspend fun trackEndWhenEndCreditStarts(
        lifecycle: Lifecycle,
        playbackPositionAndDurationWhenResumedFlow: Flow<Pair<Long, Long?>>
    ) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val endCreditsFlow = player.endCreditsState
            // take(1) sends at most one end per RESUMED period, because repeatOnLifecycle restarts
            // this block each time the lifecycle resumes.
            WireAnalyticsProviderTrackEndWhenEndCreditStartsInvokeSuspendInlinedFilterClosure2x1(endCreditsFlow)
                .combine(
                    playbackPositionAndDurationWhenResumedFlow,
                    WireAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x2()
                )
                .take(1)
                .collectLatest(WireAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x3(this@WireAnalyticsProvider))
        }
    }

    private suspend fun trackEndWhenPaused(
        lifecycle: Lifecycle,
        playbackPositionAndDurationWhenResumedFlow: Flow<Pair<Long, Long?>>
    ) {
        // The launch after this call only starts once repeatWhenPaused has returned.
        repeatWhenPaused(
            lifecycle,
            WireAnalyticsProviderTrackEndWhenPausedClosure2(
                playbackPositionAndDurationWhenResumedFlow,
                this
            )
        )

        // Runs once repeatWhenPaused has returned
        coroutineScope.launch(block = WireAnalyticsProviderTrackEndWhenPausedClosure3(this))
    }

    private suspend fun trackEndWhenFinished(playbackPositionAndDurationWhenReadyFlow: Flow<Pair<Long, Long?>>) {
        playbackPositionAndDurationWhenReadyFlow
            .take(1)
            .collect { (playbackPosition, contentDuration) ->
                trackEvent(WireEventType.SESSION_END, playbackPosition, contentDuration)
            }
    }

    /**
     * Tracks an event and prepares tracking data.
     *
     * @param eventType The type of event to track.
     * @param playbackPosition Current playback position in milliseconds.
     * @param contentDuration Duration of the content in milliseconds, if applicable.
     */

    internal fun trackEvent(
        eventType: WireEventType,
        playbackPosition: Long,
        contentDuration: Long? = null
    ) {
        val trackingData =
            prepareTrackingData(eventType, playbackPosition, contentDuration)

        // isUserLoggedIn is set from trackingConfig at construction, and this class never changes
        // it afterwards.
        if (isUserLoggedIn) {
            sendAuthenticatedTrackingData(trackingData)
        } else {
            sendAnonymousTrackingData(trackingData)
        }
    }

    /**
     * Prepares tracking data based on the event type and playback information.
     *
     * @param eventType Type of event to be tracked.
     * @param playbackPosition Current playback position in milliseconds.
     * @param contentDuration Duration of the content in milliseconds, if applicable.
     * @return Constructed WireTrackingData object.
     */
    private fun prepareTrackingData(
        eventType: WireEventType,
        playbackPosition: Long,
        contentDuration: Long?
    ): WireTrackingData {

        // Post-increment, so the first event sent by this instance carries sequence 1 and the next
        // carries 2. A missing sessionId is sent as an empty string, and an unknown duration is
        // sent as 0.
        return WireTrackingData(
            sequence = sequenceNumber++,
            sessionId = playVideo.videoPlayback.sessionId ?: "",
            videoPlatform = videoPlatform,
            playerId = playerId,
            mediaId = playVideo.videoPlayback.video.assetId,
            serviceName = trackingConfig.serviceName,
            inputDuration = contentDuration ?: 0L,
            playbackPosition = playbackPosition,
            isLive = playVideo.videoPlayback.video.isLive,
            drm = false,
            type = eventType,
            deviceId = trackingConfig.deviceId,
            entityType = playVideo.videoPlayback.video.entityType,
        )
    }

    /**
     * Sends anonymous tracking data to the server.
     *
     * @param trackingData Data to be sent to the server.
     */
    private fun sendAnonymousTrackingData(trackingData: WireTrackingData) {
        // Sending runs in longLivingCoroutineScope, so it can finish after coroutineScope is
        // cancelled, for example a session end sent as the screen closes. Failures go to
        // errorHandler.
        longLivingCoroutineScope.launch(errorHandler) {
            withContext(
                Dispatchers.IO,
                WireAnalyticsProviderSendAnonymousTrackingDataClosure1x1(this@WireAnalyticsProvider, trackingData)
            )
        }
    }

    /**
     * Sends authenticated users tracking data to the server.
     *
     * @param trackingData Data to be sent to the server.
     */
    private fun sendAuthenticatedTrackingData(trackingData: WireTrackingData) {
        // Uses the same scope and error handling as the anonymous send, so both kinds of event
        // survive coroutineScope cancellation alike.
        longLivingCoroutineScope.launch(errorHandler) {
            withContext(
                Dispatchers.IO,
                WireAnalyticsProviderSendAuthenticatedTrackingDataClosure1x1(this@WireAnalyticsProvider, trackingData)
            )
        }
    }

    /**
     * Fetches the access token for the user.
     */
    @Suppress("SwallowedException")
    internal suspend fun fetchAccessToken(): String {
        // The first call may return a cached token. If it throws UnauthorizedException, the token
        // is fetched again with a forced refresh. If the refreshed call fails too, the exception
        // reaches the caller, and any other exception from the first call does as well.
        try {
            return playerInit.clientAuthentication.getAccessToken(false)
        } catch (e: UnauthorizedException) {
            // Retried below with a forced refresh
        }
        return playerInit.clientAuthentication.getAccessToken(forceRefresh = true)
    }
}
