/*
 * Sets up one NPAW tracking session at construction. It fills VideoOptions from the tracking
 * metadata, or from the load error details when no video was played, and updates npawApi's
 * analytics and load-balancer options. It then creates the adapter and starts coroutines in the
 * video scope that follow the user session, stream info, lifecycle, ads provider type and end
 * credits. Custom events and external errors from the player are passed to the adapter. destroy
 * sets isDestroyed and destroys the adapter but does not cancel those coroutines; they end with
 * the scope.
 */
package se.tv4.nordicplayer.analytics.npaw

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.npaw.analytics.video.VideoOptions
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.CustomAnalyticsEvent
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.config.tracking.NpawTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.StreamTypeHandler
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.VideoLoadErrorDetails
import se.tv4.nordicplayer.video.VideoType
import se.tv4.nordicplayer.video.tracking.NpawTrackingMetadata
import timber.log.Timber

/**
 * Tracks one video (or one failed video load, when [playVideo] is null) with NPAW: it keeps the analytics options
 * (user, stream URL) up to date, builds the video adapters through [npawApi] and hands them the player's events.
 */
internal class NpawAnalyticsProvider(
    private val npawApi: NpawApi,
    private val player: LocalPlayer,
    private val npawTrackingConfig: NpawTrackingConfig,
    private val npawTrackingMetadata: NpawTrackingMetadata?,
    private val playerInit: PlayerInit,
    private val playVideo: PlayVideo?,
    loadErrorDetails: VideoLoadErrorDetails?,
    private val streamTypeHandler: StreamTypeHandler,
    errorFiltering: ErrorFiltering,
    context: Context,
    videoLifecycle: Lifecycle,
    videoCoroutineScope: CoroutineScope,
) : AnalyticsProvider {
    /**
     * Set only by destroy and never reset.
     */
    internal var isDestroyed = false
        private set

    /**
     * For each field, the tracking metadata wins over the load error details through ?:. The
     * stream fields are null when playVideo is null.
     */
    internal val videoOptions: VideoOptions = VideoOptions().apply {
        contentTitle = npawTrackingMetadata?.videoTitle ?: loadErrorDetails?.title
        contentId = npawTrackingMetadata?.videoId ?: loadErrorDetails?.assetId
        contentResource = playVideo?.videoPlayback?.manifestUrl
        contentType = npawTrackingMetadata?.contentType
        isLive = npawTrackingMetadata?.isLive
        contentTransactionCode = npawTrackingConfig.transactionCode
        contentStreamingProtocol = playVideo?.videoPlayback?.streamType?.name
        // The starting playback type, computed before any ads provider type is known.
        contentPlaybackType = getPlaybackType(null)
        contentCustomDimension1 = npawTrackingConfig.appName
        // Any player mode other than PREVIEW reports "default".
        contentCustomDimension2 = if (playerInit.clientConfig.playerMode == PlayerMode.PREVIEW) "preview" else "default"
        contentCustomDimension3 = npawTrackingConfig.serviceName
        // An empty string, never null, when there is no session id.
        contentCustomDimension4 = playVideo?.videoPlayback?.sessionId.orEmpty()
        // listOfNotNull drops missing entries. With metadata and no error code, the map holds only
        // category; a failed load without metadata holds only errorCode.
        contentMetadata = listOfNotNull(
            npawTrackingMetadata?.let { "category" to it.videoCategory },
            loadErrorDetails?.errorCode?.let { "errorCode" to it },
        ).toMap()
    }

    /**
     * May be null, so every call to the adapter uses ?. and does nothing without one.
     */
    internal val npawAdapter: NpawAdapter?

    init {
        // The analytics options are set before createAdapters runs.
        npawApi.updateAnalyticsOptions {
            appName = npawTrackingConfig.appName
            appReleaseVersion = playerInit.clientConfig.appVersion
        }
        // Applied only when the metadata carries load-balancer options; the video id and the live
        // flag come from the metadata.
        npawTrackingMetadata?.loadBalancerOptions?.let { options ->
            npawApi.updateLoadBalancerOptions {
                profileName = options.profileName
                bucketName = options.bucketName
                videoId = npawTrackingMetadata.videoId
                isLive = npawTrackingMetadata.isLive
                balanceManifests = options.balanceManifests
                balanceSubtitles = options.balanceSubtitles
                allowSpecialDelimitersInUrl = options.allowSpecialDelimitersInUrl
            }
        }
        npawAdapter = npawApi.createAdapters(context, player, videoOptions, npawTrackingConfig, errorFiltering, null)
        Timber.d("NPAW provider for ${videoOptions.contentId}, adapter $npawAdapter")

        // Each coroutine started here lives as long as videoCoroutineScope, not as long as this
        // provider.
        videoCoroutineScope.launch {
            NpawAnalyticsProviderInvokeSuspendInlinedMapClosure1x1(player.userSessionHandler.userSession)
                .collect(NpawAnalyticsProviderClosure1x2(npawApi))
        }
        videoCoroutineScope.launch {
            NpawAnalyticsProviderInvokeSuspendInlinedMapClosure2x1(streamTypeHandler.streamInfo)
                .collect(NpawAnalyticsProviderClosure2x2(npawApi))
        }
        // Starts with a shared AtomicReference that holds null.
        videoCoroutineScope.launch(block = NpawAnalyticsProviderClosure5(videoLifecycle, AtomicReference(null), this))
        videoCoroutineScope.launch(block = NpawAnalyticsProviderClosure7(npawApi, this))
        videoCoroutineScope.launch {
            // collectLatest cancels the handling of the previous ads provider type when a new one
            // arrives.
            player.adsProviderType.collectLatest(NpawAnalyticsProviderClosure8x1(this@NpawAnalyticsProvider))
        }
        videoCoroutineScope.launch {
            // take(1) means only the first non-null end credits state is handled.
            NpawAnalyticsProviderInvokeSuspendInlinedFilterClosure9x1(player.endCreditsState.filterNotNull())
                .take(1)
                .collectLatest(NpawAnalyticsProviderClosure9x2(this@NpawAnalyticsProvider))
        }
        // For a failed load, the category's event name is sent as soon as the adapter exists;
        // nothing is sent when there is no name.
        loadErrorDetails?.category?.toCustomEventName()?.let { handleCustomEvent(NpawCustomEvent(it)) }
    }

    /**
     * Checked in order, and offline mode wins over everything. A live channel in start-over gives
     * "channel-startover", a live non-channel without start-over gives "event", and an archived
     * VOD gives "archive". isStreamSwitchStartOver is read at call time.
     */
    internal fun getPlaybackType(adsProviderType: AdsProviderType?): String {
        // No metadata counts as not live.
        val isLive = npawTrackingMetadata?.isLive == true
        val isChannel = playVideo?.videoPlayback?.video?.type == VideoType.CHANNEL
        return when {
            playerInit.clientConfig.playerMode == PlayerMode.OFFLINE -> "offline-media"
            isLive && isChannel && streamTypeHandler.isStreamSwitchStartOver -> "channel-startover"
            isLive && isChannel -> "channel"
            isLive && streamTypeHandler.isStreamSwitchStartOver -> "event-startover"
            isLive -> "event"
            npawTrackingMetadata?.isArchivedVod == true -> "archive"
            else -> "vod"
        }
    }

    internal fun updateContentMetadata(key: String, value: String) {
        // Replaces the map with a copy that holds the pair; an existing key is overwritten. A null
        // map counts as empty.
        videoOptions.contentMetadata = videoOptions.contentMetadata.orEmpty() + (key to value)
    }

    internal fun handleCustomEvent(event: NpawCustomEvent) {
        npawAdapter?.onCustomEvent(event)
    }

    override fun handleCustomEvent(event: CustomAnalyticsEvent) {
        handleCustomEvent(event.toNpawCustomEvent())
    }

    override fun handleExternalError(exception: PlaybackException, isFatal: Boolean) {
        if (isFatal) {
            // noVideoStreamAvailable is true for a provider built for a failed load, where
            // playVideo is null.
            npawAdapter?.onFatalError(exception, noVideoStreamAvailable = playVideo == null)
        } else {
            npawAdapter?.onRecoverableError(exception)
        }
    }

    override fun destroy(isRestart: Boolean, timeSpent: ContentTime?, totalDuration: ContentTime?) {
        // The flag is set even without an adapter. Calling destroy again calls the adapter's
        // destroy again.
        isDestroyed = true
        npawAdapter?.destroy()
    }
}
