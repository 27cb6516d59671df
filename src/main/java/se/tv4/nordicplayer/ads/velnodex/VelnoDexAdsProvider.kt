/*
 * Turns a playback request into a Velnodex server-side-ad session and exposes that session's ad
 * breaks and time mapping to the player. start picks a VOD or DVR/live session from the stream
 * type handler, builds the session URI with FreeWheel targeting and consent parameters, waits for
 * the session callback, and returns a media item for the session's playback URL. If session
 * creation fails, it emits a silent recoverable error and falls back to the origin URL. After a
 * successful start, the stored session backs ssaiStreamInfo, the raw/content time conversions and
 * the upcoming ad break markers, and destroy releases it.
 */
package se.tv4.nordicplayer.ads.velnodex

import android.annotation.SuppressLint
import android.net.Uri

import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlaybackException

import com.velnodex.admanagement.AdBreak.BreakType
import com.velnodex.admanagement.Session
import com.velnodex.admanagement.SessionDVRLive
import com.velnodex.admanagement.SessionVOD

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge

import okhttp3.internal.toImmutableList

import se.tv4.nordicplayer.ads.AdEvent
import se.tv4.nordicplayer.ads.AdEventType
import se.tv4.nordicplayer.ads.AdTags
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.MediaItemWithPosition
import se.tv4.nordicplayer.ads.PauseAdData
import se.tv4.nordicplayer.ads.PauseAdEvent
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.StreamType
import se.tv4.nordicplayer.player.StreamTypeHandler
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.userAgentVersionData
import se.tv4.nordicplayer.util.systemUserAgent
import se.tv4.nordicplayer.video.AdReference
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.ms

import timber.log.Timber

/**
 * SSAI ads provider whose ad state, raw events, played ads and part of its recoverable errors all
 * come from one VelnodexAdBreakManager created with the playback's already played ads.
 * Session-dependent members return their no-session values until start succeeds.
 */
@SuppressLint("VisibleForTests")
internal class VelnoDexAdsProvider(
    private val pauseAdsProvider: AdsProvider?,
    private val player: LocalPlayer,
    private val playerInit: PlayerInit,
    private val playVideo: PlayVideo,
    private val coroutineScope: CoroutineScope,
    private val streamTypeHandler: StreamTypeHandler,
    private val stateDumpForLogging: () -> Map<String, String>,
) : AdsProvider {
    /**
     * Set only when start succeeds; while it is null, ssaiStreamInfo is null and time conversions
     * pass positions through unchanged.
     */
    private var velnoDexSession: Session? = null
    private var sessionAdapter: VelnoDexSessionAdapter? = null
    /**
     * Built at construction, before any session exists; start later registers its eventObserver on
     * the session as an analytics observer.
     */
    private val adBreakManager = VelnodexAdBreakManager(
        player = player,
        coroutineScope = coroutineScope,
        initiallyAlreadyPlayedAds = playVideo.playbackOptions.alreadyPlayedAds,
    )

    override val seekHandlerAdBreaks: Flow<List<SeekHandlerAdBreak>>? = null

    override val rawAdEvents: Flow<RawAdEvent> = adBreakManager.rawAdEvents
    override val adState: StateFlow<InternalAdState> = adBreakManager.adState
    /**
     * Filled once by start with one marker per linear ad break of the new session; stays empty if
     * session creation fails.
     */
    private val _upcomingAdBreaks = MutableStateFlow<List<InternalAdBreakMarker>>(emptyList())
    override val upcomingAdBreaks: StateFlow<List<InternalAdBreakMarker>> = _upcomingAdBreaks
    /**
     * emit never suspends on this flow: past 10 pending values the oldest is dropped.
     */
    private val _recoverableError =
        MutableSharedFlow<PlaybackException>(extraBufferCapacity = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Merges this provider's session-init failures with the errors reported by the ad break
     * manager.
     */
    override val recoverableError: Flow<PlaybackException> =
        merge(_recoverableError, adBreakManager.recoverableError)
    override val adImmunityRemainingMs: StateFlow<Long?> = MutableStateFlow(null)
    override val type: AdsProviderType = AdsProviderType.SSAI
    override val name: AdsProviderName = AdsProviderName.VELNODEX
    override val playedAds: Set<AdReference> = adBreakManager.playedAds

    /**
     * Returns null only when session creation fails and the playback has no origin URL; throws a
     * fatal PlaybackException when neither SSAI URL exists or the session's playback URL is blank.
     */
    override suspend fun start(mediaItem: MediaItem): MediaItemWithPosition? {
        // If originalSSAIVodAccessUrl is null, this is a SSAI live stream
        val originalSSAIUrl = streamTypeHandler.originalSSAIVodAccessUrl?.toUri()
        val velnodexStream = if (originalSSAIUrl != null) {
            VelnodexStream(
                type = VelnodexType.VOD,
                uri = originalSSAIUrl,
            )
        } else {
            // Without a VOD access URL, the stream is treated as live, and originalUrl must be
            // present or the start fails with fatal code Y1002.
            VelnodexStream(
                type = VelnodexType.LIVE,
                uri = streamTypeHandler.originalUrl?.toUri()
                    ?: throw PlaybackException(
                        "Velnodex URL is empty, DVR URL: " + originalSSAIUrl,
                        category = ErrorCategory.FATAL_ERROR,
                        code = "Y1002",
                        metadata = stateDumpForLogging(),
                    ),
            )
        }

        val velnodexUri = buildVelnoDexUri(velnodexStream.uri.buildUpon(), playerInit, playVideo)

        // Only live sessions get positional analytics with the duration-based tracking mode.
        if (originalSSAIUrl == null) {
            velnodexUri.appendQueryParameter(
                PARAM_VELNODEX_LIVE_POSITIONAL_ANALYTICS,
                PARAM_VELNODEX_LIVE_POSITIONAL_ANALYTICS_POSITIONAL_TRACKING,
            )
        }

        val uri = velnodexUri.build()
        Timber.d("VelnoDexURI: $uri isDVR: ${originalSSAIUrl != null}")

        // The same timeout constant is used for both the request and the resource timeout.
        val sessionCreateProps = Session.SessionProperties().apply {
            requestTimeout = VELNODEX_REQUEST_TIMEOUT
            resourceTimeout = VELNODEX_REQUEST_TIMEOUT
            userAgent = systemUserAgent(playerInit.userAgentVersionData)
            Session.SessionProperties.setDebugFlags(128)
        }

        val session = try {
            // Suspends until the listener reports a session or an error; each closure receives the
            // continuation so it can resume it, and cancellation hands the listener to its own
            // closure.
            suspendCancellableCoroutine<Session> { continuation ->
                val velnodexEventListener = VelnodexEventListener(
                    onSession = VelnoDexAdsProviderStartVelnoDexSessionEventListenerClosure1x1(continuation),
                    onError = VelnoDexAdsProviderStartVelnoDexSessionEventListenerClosure1x2(continuation),
                )
                continuation.invokeOnCancellation(VelnoDexAdsProviderStartVelnoDexSessionClosure1x1(velnodexEventListener))

                // VOD streams get a SessionVOD, which later enables the content/playhead mapping;
                // live streams get a SessionDVRLive, for which that mapping is skipped.
                when (velnodexStream.type) {
                    VelnodexType.VOD -> {
                        Timber.d("Use sessionVOD")
                        SessionVOD.create(uri.toString(), sessionCreateProps, velnodexEventListener)
                    }

                    VelnodexType.LIVE -> {
                        Timber.d("Use SessionDVRLive")
                        SessionDVRLive.create(uri.toString(), sessionCreateProps, velnodexEventListener)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "Velnodex init failed, fall back to origin stream")
            // Walk the cause chain, following the typed causes of ExoPlaybackException
            var cause: Throwable? = e
            // Stops at the first VelnodexInitException or at the end of the chain.
            // ExoPlaybackException's typed getters require the matching type, so the cause is
            // picked by type, and any other type ends the walk.
            while (cause != null && cause !is VelnodexInitException) {
                cause = if (cause is ExoPlaybackException) {
                    when (cause.type) {
                        ExoPlaybackException.TYPE_SOURCE -> cause.sourceException
                        ExoPlaybackException.TYPE_RENDERER -> cause.rendererException
                        ExoPlaybackException.TYPE_UNEXPECTED -> cause.unexpectedException
                        else -> null
                    }
                } else {
                    cause.cause
                }
            }
            val velnodexInitException = cause as? VelnodexInitException
            // When no VelnodexInitException is found, the code becomes "Y1004:" with an empty
            // suffix and the message shows a null session result.
            val errorCode = velnodexInitException?.formattedCode ?: ""
            val sessionResult = velnodexInitException?.sessionResult
            // Emitted from a launched coroutine so the fallback result is returned without waiting
            // for the error to be delivered.
            coroutineScope.launch {
                _recoverableError.emit(
                    PlaybackException(
                        "Velnodex session init failed: $sessionResult",
                        cause = e,
                        category = ErrorCategory.SILENT_ERROR,
                        code = "Y1004:$errorCode",
                        metadata = stateDumpForLogging(),
                    ),
                )
            }
            return playVideo.videoPlayback.originUrl?.toUri()
                ?.let {
                    MediaItemWithPosition(
                        mediaItem = mediaItem.buildUpon().setUri(it).build(),
                        overrideStartPositionMs = 0L.takeIf { streamTypeHandler.isStreamSwitchStartOver },
                        streamType = StreamType.PlaybackOrigin,
                    )
                }
        }.also {
            // Runs only for a created session: registers ad analytics, keeps the session for later
            // queries, wraps it in an adapter and publishes the upcoming breaks.
            it.addAnalyticObserver(adBreakManager.eventObserver)
            velnoDexSession = it
            sessionAdapter = VelnoDexSessionAdapter(
                player = player,
                velnodexSession = it,
                coroutineScope = coroutineScope,
            )
            _upcomingAdBreaks.value = getUpcomingAdBreaks(it)
        }

        val playbackUrl: String = session.playbackUrl!!

        if (playbackUrl.isBlank()) {
            throw PlaybackException(
                "Velnodex playback URL is empty",
                category = ErrorCategory.FATAL_ERROR,
                code = "Y1003",
                metadata = stateDumpForLogging(),
            )
        }

        // The stream type tells later code which session kind produced the URL: VOD, start-over on
        // a live session, or plain live.
        return MediaItemWithPosition(
            mediaItem = mediaItem.buildUpon().setUri(playbackUrl).build(),
            streamType = when (velnodexStream.type) {
                VelnodexType.VOD -> StreamType.VelnodexVod
                VelnodexType.LIVE -> if (streamTypeHandler.isStreamSwitchStartOver) {
                    StreamType.VelnodexStartOver
                } else {
                    StreamType.VelnodexLive
                }
            },
        )
    }

    @SuppressLint("VisibleForTests")
    override suspend fun loadPauseAd(): PauseAdData? {
        return pauseAdsProvider?.loadPauseAd()
    }

    override fun handlePauseAdEvent(event: PauseAdEvent) {
        super.handlePauseAdEvent(event)
    }

    override fun handleAdEvent(adEvent: AdEvent) {
        when (adEvent.type) {
            AdEventType.CLICK -> {
                adBreakManager.onAdClicked()
            }
        }
    }

    /**
     * The FreeWheel helper appends to the builder it is called on, so both branches return the
     * same builder, either with FreeWheel parameters or untouched.
     */
    fun buildVelnoDexUri(builder: Uri.Builder, playerInit: PlayerInit, playVideo: PlayVideo): Uri.Builder {
        val (freeWheelParametersAdded, freeWheelBuilder) = builder.buildVelnoDexUriWithFreeWheel(playerInit, playVideo)
        if (freeWheelParametersAdded) return freeWheelBuilder

        return builder
    }

    private fun Uri.Builder.buildVelnoDexUriWithFreeWheel(
        playerInit: PlayerInit,
        playVideo: PlayVideo,
    ): Pair<Boolean, Uri.Builder> {
        val clientConfig = playerInit.clientConfig

        val freeWheelConfig = playerInit.playerConfig.adsConfig?.freeWheelAdsConfig
        val freeWheelMetadata = playVideo.videoPlayback.adsMetadata?.freeWheelAdsMetadata
        // Without both the FreeWheel config and the video's FreeWheel metadata, nothing is
        // appended and false is returned.
        if (freeWheelConfig == null || freeWheelMetadata == null) return false to this

        appendQueryParameter(PARAM_PROJECT, "freewheel")
        // adLimit takes the same "0" value as the disabled consent flag.
        appendQueryParameter(PARAM_AD_LIMIT, PARAM_CONSENT_VALUE_DISABLED)
        appendQueryParameter(PARAM_TAGS, AdTags.buildTags(freeWheelMetadata, clientConfig))
        appendQueryParameter(
            freeWheelConfig.deviceIdParameterName,
            freeWheelConfig.deviceId,
        )
        appendQueryParameter(
            freeWheelConfig.categoryIdParameterName,
            freeWheelMetadata.videoMetadata.shares,
        )

        // The user id and advertising id parameters are added only when the client config holds
        // them.
        clientConfig.userPersistentId?.let { appendQueryParameter(PARAM_USER_ID, it) }
        clientConfig.userAdvertisingId?.let {
            appendQueryParameter(CUSTOM_PARAM_AAID, it)
        }

        // Set supported tracking modes
        appendQueryParameter(PARAM_SUPPORTED_TRACKING, "0:0,20:1")

        val consent = playerInit.consentStringProvider()
        // With custom parameters, the personal-data flag is always sent and cp.gdpr is 0 or 1
        // depending on consent. With standard parameters, nothing is sent unless there is a
        // consent string.
        if (freeWheelConfig.useCustomParametersForGdpr) {
            // set user consent using custom parameters ("cp." prefix)
            appendQueryParameter(CUSTOM_PARAM_CONSENT_PERSONAL_DATA, PARAM_CONSENT_VALUE_DISABLED) // always disable (no-personalized ads)

            appendQueryParameter(CUSTOM_PARAM_CONSENT_APPLIES, if (consent.isNullOrEmpty()) PARAM_CONSENT_VALUE_DISABLED else PARAM_CONSENT_VALUE_ENABLED)
            if (!consent.isNullOrEmpty()) {
                appendQueryParameter(CUSTOM_PARAM_CONSENT_STRING, consent)
            }
        } else if (!consent.isNullOrEmpty()) {
            // set user consent using standard parameters
            appendQueryParameter(PARAM_CONSENT_APPLIES, PARAM_CONSENT_VALUE_ENABLED)
            appendQueryParameter(PARAM_CONSENT_STRING, consent)
        }

        return true to this
    }

    /**
     * Non-null only for a VOD session; each linear break becomes a start/end range, e.g. start
     * 120000 and duration 30000 give 120 s to 150 s.
     */
    override val ssaiStreamInfo: SsaiStreamInfo?
        get() {
            return (velnoDexSession as? SessionVOD)?.let { vodSession ->
                val duration = vodSession.duration.toLong()
                val adBreaks = vodSession.getAdBreaks(BreakType.LINEAR).map {
                    val startTime = it.start.milliseconds
                    SeekHandlerAdBreak(
                        start = startTime,
                        end = startTime + it.duration.milliseconds,
                    )
                }
                SsaiStreamInfo(
                    durationMs = duration,
                    adBreaks = adBreaks,
                )
            }
        }

    /**
     * A raw position inside a linear ad break is moved to one millisecond before that break. The
     * result is clamped at 0, and for VOD sessions it is then mapped to content time by the
     * session. Example: break at 60000 lasting 30000, raw 75000 gives 59999 before the mapping.
     */
    override fun getContentTimeFromRawTime(rawPosition: RawTime): ContentTime {
        // Without a session, the raw position is returned as content time unchanged.
        val adBreaks = velnoDexSession?.getAdBreaks(BreakType.LINEAR)
            ?.toImmutableList()
            ?: return ContentTime(rawPosition.value)

        // The end is exclusive: with the break above, raw 90000 is outside it and keeps its own
        // value.
        var contentPosition = adBreaks
            .firstOrNull { adBreak ->
                rawPosition.value.ms >= adBreak.start &&
                    rawPosition.value.ms < adBreak.start + adBreak.duration
            }
            ?.let {
                // Set position to one millisecond before the adbreak start time
                it.start - 1
            }
            ?: rawPosition.value.ms

        // A break starting at 0 gives -1 here, which becomes 0; zero and negative positions skip
        // the session mapping.
        if (contentPosition <= 0) {
            contentPosition = 0
        } else {
            (velnoDexSession as? SessionVOD)?.let {
                contentPosition = it.getContentPositionForPlayhead(contentPosition)
            }
        }

        return ContentTime(contentPosition.milliseconds)
    }

    /**
     * Zero stays zero without asking the session. Other positions are mapped by a VOD session and
     * passed through unchanged for live or when there is no session.
     */
    override fun getRawTimeFromContentTime(contentPosition: ContentTime): RawTime {
        val position = contentPosition.ms
            .takeIf { it != 0L }
            ?.let {
                (velnoDexSession as? SessionVOD)?.getPlayheadForContentPosition(it) ?: it
            }
            ?: 0L
        return RawTime(position.milliseconds)
    }

    /**
     * Stops the ad break manager and session adapter before shutting the session down, then clears
     * both references so session-dependent members return their no-session values.
     */
    override fun destroy() {
        adBreakManager.destroy()
        sessionAdapter?.destroy()
        sessionAdapter = null
        velnoDexSession?.shutdown()
        velnoDexSession = null
    }

    /**
     * Markers carry only the break start as raw time, with no second value.
     */
    private fun getUpcomingAdBreaks(session: Session): List<InternalAdBreakMarker> {
        return session.getAdBreaks(BreakType.LINEAR).map {
            InternalAdBreakMarker(RawTime(it.start.milliseconds), null)
        }
    }

    companion object {
        /**
         * Used for both the request and resource timeouts of the session properties.
         */
        private const val VELNODEX_REQUEST_TIMEOUT: Int = 15_000
        private const val PARAM_VELNODEX_SESSION_ANALYTICS_MODE = "yo.av"
        private const val PARAM_VELNODEX_SESSION_ANALYTICS_MODE_VERSION = "3"
        private const val PARAM_VELNODEX_SESSION_DEPRECATED1 = "yo.ac"
        private const val PARAM_VELNODEX_SESSION_DEPRECATED2 = "yo.fr"
        private const val PARAM_VELNODEX_SESSION_ADBREAK_RESOLVED = "yo.br"
        private const val PARAM_VELNODEX_VALUE_TRUE = "true"
        private const val PARAM_DEVICE_ID_ANDROID_PHONE = "00000000-0000-0000-0000-000000000000"
        private const val PARAM_PROJECT = "project"
        private const val PARAM_AD_LIMIT = "adLimit"
        private const val PARAM_TAGS = "t"
        private const val PARAM_USER_ID = "pid"
        private const val PARAM_SUPPORTED_TRACKING = "st"
        private const val CUSTOM_PARAM_AAID = "cp.ifa"
        private const val PARAM_VELNODEX_LIVE_POSITIONAL_ANALYTICS = "yo.lpa"
        private const val PARAM_VELNODEX_LIVE_POSITIONAL_ANALYTICS_POSITIONAL_TRACKING = "dur"
        private const val PARAM_CONSENT_APPLIES = "gdpr"
        private const val PARAM_CONSENT_VALUE_DISABLED = "0"
        private const val PARAM_CONSENT_VALUE_ENABLED = "1"
        private const val PARAM_CONSENT_STRING = "gdpr_consent"
        private const val CUSTOM_PARAM_CONSENT_STRING = "cp.gdpr_consent"
        private const val CUSTOM_PARAM_CONSENT_APPLIES = "cp.gdpr"
        private const val CUSTOM_PARAM_CONSENT_PERSONAL_DATA = "cp.gdpr_pd"
    }
}
