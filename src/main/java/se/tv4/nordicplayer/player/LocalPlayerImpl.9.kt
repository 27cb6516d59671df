package se.tv4.nordicplayer.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import se.tv4.nordicplayer.ads.AdEvent
import se.tv4.nordicplayer.ads.AdEventType
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.analytics.AnalyticsProviderFactory
import se.tv4.nordicplayer.analytics.CustomAnalyticsEvent
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.devicestate.DeviceStateManagers
import se.tv4.nordicplayer.drm.DrmFactory
import se.tv4.nordicplayer.state.LanguageRole
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.Either
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.ms
import timber.log.Timber
import kotlin.time.Duration.Companion.milliseconds

@OptIn(UnstableApi::class)
internal class LocalPlayerImpl(
    analyticsProviderFactory: AnalyticsProviderFactory? = null,
    drmFactory: DrmFactory? = null,
    errorFiltering: ErrorFiltering? = null,
) : LocalPlayer() {

    override var isDestroyed: Boolean = false
    private val context = Client.context.value
    private val downloadManager = Client.downloadManager.value

    private val lifecycleWrapper = DestroyableLifecycleWrapper(context)
    internal val coroutineScope = lifecycleWrapper.lifecycleScope

    private val _video = MutableStateFlow<PlayVideo?>(null)
    private val isDownloaded = MutableStateFlow(false)
    private val analyticsProviderFactory: AnalyticsProviderFactory = analyticsProviderFactory ?: DefaultAnalyticsProviderFactory
    private var analyticsProviders: List<AnalyticsProvider> = emptyList()
    private val drmFactory = drmFactory ?: DefaultDrmFactory(context, coroutineScope)
    private val adsProvider: StateFlow<AdsProvider?> = MutableStateFlow(null)
    internal val seekHandler = SeekHandler(playerInstance = this)
    internal val exoPlayerHandler = ExoPlayerHandler(player = this)
    override val isPaused: StateFlow<Boolean> =
        combine(internalAdState, exoPlayerHandler.isPaused) { adState, isPaused ->
            adState != InternalAdState.UnknownDueToFailure &&
                ((adState as? InternalAdState.Ongoing)?.ad?.isPlaying ?: isPaused)
        }.stateIn(coroutineScope, SharingStarted.Eagerly, false)
    private val _isPip = MutableStateFlow(false)
    private val _error = MutableStateFlow<PlaybackException?>(null)
    private val canRetryInitialCodecErrors = AtomicBoolean(true)
    private val _subtitleSize = MutableStateFlow<SubtitleSize?>(null)
    internal val errorFiltering: ErrorFiltering = errorFiltering ?: DefaultErrorFiltering
    private var deviceStateManagers = DeviceStateManagers(context)

    override fun extractPlaybackState(): PlayVideo? {
        val video = _video.value ?: return null
        val positionMs = exoPlayerHandler.currentPlayheadMs ?: return video

        val positionContentTime = adsProvider.value
            ?.getContentTimeFromRawTime(RawTime(positionMs.milliseconds))
            ?: ContentTime(positionMs.milliseconds)

        val durationContentTime = contentDuration.value?.takeIf {
            canSeek.value == true
        }

        val (preferredAudioLanguage, preferredSubtitleLanguage) = getSelectedLanguages()

        val streamSwitchType =
            // A START session past its first minute with SSAI stream info is resumed as ORIGIN
            if (video.playbackOptions.usedStreamSwitchType == StreamSwitchType.START &&
                positionContentTime.ms > 60_000L &&
                video.videoPlayback.streamInfoUrl != null &&
                video.videoPlayback.ssaiStreamInfo != null
            ) {
                StreamSwitchType.ORIGIN
            } else {
                video.playbackOptions.usedStreamSwitchType
            }

        val playedAds = adsProvider.value?.playedAds ?: emptySet()

        return video.copy(
            videoPlayback = video.videoPlayback.copy(
                upcomingAdBreaks = upcomingAdBreaks.value,
                contentDuration = durationContentTime,
            ),
            playbackOptions = video.playbackOptions.getResumePlaybackState(
                positionMs = positionContentTime,
                usedStreamSwitchType = streamSwitchType,
                isPaused = isPaused.value,
                preferredAudioLanguage = preferredAudioLanguage?.languageCode,
                preferredSubtitleLanguage = preferredSubtitleLanguage?.languageCode,
                preferredSubtitleLanguageRole = preferredSubtitleLanguage?.role ?: LanguageRole.DEFAULT,
                subtitleSize = _subtitleSize.value ?: video.playbackOptions.subtitleSize,
                adImmunityRemaining = adImmunityRemainingMs.value,
                playedAds = playedAds,
            ),
        )
    }

    override fun destroy() {
        if (isDestroyed) return

        seekHandler.destroy()
        lifecycleWrapper.destroy()
        stopPlayback()
        deviceStateManagers.destroy()
        exoPlayerHandler.destroy()
        analyticsProviderFactory.destroy()
        isDestroyed = true
    }

    private enum class BuildMediaItemError {
        DownloadMissingOfflineModeSpecified,
        DownloadExpiredOfflineModeSpecified,
        PlaybackUrlMissing,
    }

    private fun buildMediaItem(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
        url: String?,
        mimeType: String?,
        isLiveStreamSwitch: Boolean,
    ): Either<MediaItem, BuildMediaItemError> {
        if (
            clientConfig.playerMode == PlayerMode.OFFLINE &&
            downloadManager?.isExpired(videoPlayback.video.assetId) == true
        ) {
            Timber.e("Offline media item for assetId=${videoPlayback.video.assetId} is expired, did you mean to use NORMAL mode?")
            return Either.Error(BuildMediaItemError.DownloadExpiredOfflineModeSpecified)
        }

        val savedMediaItem = if (videoPlayback.video.isLive) {
            null
        } else {
            downloadManager?.getMediaItem(videoPlayback.video.assetId)
        }

        if (savedMediaItem != null) {
            Timber.d("Using offline media item for assetId=${videoPlayback.video.assetId}")
            isDownloaded.value = true
            return Either.Success(savedMediaItem)
        }

        isDownloaded.value = false

        if (clientConfig.playerMode == PlayerMode.OFFLINE) {
            Timber.e("No offline media item found for assetId=${videoPlayback.video.assetId} in OFFLINE mode, did you mean to use NORMAL mode?")
            return Either.Error(BuildMediaItemError.DownloadMissingOfflineModeSpecified)
        }

        if (url == null) {
            Timber.e("URL is missing - null url only allowed for downloaded content")
            return Either.Error(BuildMediaItemError.PlaybackUrlMissing)
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(url)
            .setMimeType(mimeType)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(videoPlayback.video.title)
                    .build(),
            )
        if (!getCanCache(videoPlayback)) {
            mediaItemBuilder.setCustomCacheKey("no_cache")
        }

        var mediaItem = mediaItemBuilder.build()
        mediaItem = drmFactory.startVideo(videoPlayback, playbackOptions, mediaItem, isLiveStreamSwitch)

        return Either.Success(mediaItem)
    }

    override fun handleAdClick(clickThroughUri: Uri) {
        val ongoingAd = internalAdState.value.ongoingAdOrNull()
            ?.takeIf {
                it.ad.clickThroughUri == clickThroughUri
            }
        if (ongoingAd == null) {
            Timber.e("Failed to handle ad click: could not find matching ongoing ad for clickThroughUri=$clickThroughUri")
        } else {
            handleAdEvent(AdEvent(AdEventType.CLICK, ongoingAd.ad))
        }
    }

    private fun handleAdEvent(adEvent: AdEvent) {
        adsProvider.value?.handleAdEvent(adEvent)
    }

    override fun handlePipChanged(isPip: Boolean) {
        _isPip.value = isPip
        handleCustomEvent(
            if (isPip) {
                CustomAnalyticsEvent.PipStart
            } else {
                CustomAnalyticsEvent.PipStop
            },
        )
    }

    private fun handleCustomEvent(customEvent: CustomAnalyticsEvent) {
        analyticsProviders.forEach {
            it.handleCustomEvent(customEvent)
        }
    }

    private fun handlePlayerError(error: androidx.media3.common.PlaybackException) {
        val updatedError = error.getProcessedPlayerError(
            errorFiltering = errorFiltering,
            player = this,
            coroutineScope = coroutineScope,
            canRetryInitialCodecErrors = canRetryInitialCodecErrors.get(),
            firstFrameRendered = exoPlayerHandler.firstFrameRendered.value,
            canRetryDrmException = drmFactory.canRetryDrmException,
            adsProviderType = adsProvider.value?.type,
            adStarted = adsProvider.value?.adState?.value != null,
            context = context,
        ) { positionMs, delayedByMs ->
            canRetryInitialCodecErrors.set(false)
            restart(positionMs, false, delayedByMs)
        } ?: return

        exoPlayerHandler.onErrorOccurred()

        _error.value = updatedError
    }

    override fun requestClosePlayer() {
        exoPlayerHandler.requestClosePlayer()
    }

    data class PendingSeek(val playheadMs: Long?, val isDelayed: Boolean = false)

    private sealed class AdsProviderInit {
        object Uninitialized : AdsProviderInit()
        object NoAdsProvider : AdsProviderInit()
        data class AdsProviderReady(val adsProvider: AdsProvider) : AdsProviderInit()
    }

    private fun getSelectedLanguages(): Pair<LanguageTrack?, LanguageTrack?> =
        preferredAudioLanguage.value to preferredSubtitleLanguage.value
}
