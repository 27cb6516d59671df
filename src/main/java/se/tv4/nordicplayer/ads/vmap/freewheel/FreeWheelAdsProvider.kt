/*
 * Builds a client-side VMAP ad request for one video and hands it to a loader from
 * VmapAdsLoaderProvider, which then does the ad work. The request URI is built once, at
 * construction, from config, metadata, playback options and the user id. Most AdsProvider state
 * (ad state, played ads, immunity, upcoming breaks, raw events, errors) is read straight from that
 * loader, which is created lazily on first access. start must run before playback: it seeds the
 * loader and returns the media item with the ad URI attached. Pause ads take a separate path
 * through VmapService.
 */
package se.tv4.nordicplayer.ads.vmap.freewheel

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge

import se.tv4.nordicplayer.ads.AdEvent
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdBreakMarker
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.MediaItemWithPosition
import se.tv4.nordicplayer.ads.PauseAdData
import se.tv4.nordicplayer.ads.PauseAdEvent
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.ads.vmap.VmapAdsLoaderProvider
import se.tv4.nordicplayer.ads.vmap.VmapService
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.ads.FreeWheelAdsConfig
import se.tv4.nordicplayer.player.StreamType
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.video.AdReference
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.ads.FreeWheelAdsMetadata
import se.tv4.nordicplayer.video.ms

import timber.log.Timber

@UnstableApi
internal class FreeWheelAdsProvider(
    adsConfig: FreeWheelAdsConfig,
    adsMetadata: FreeWheelAdsMetadata,
    playerInit: PlayerInit,
    adsLoaderProvider: VmapAdsLoaderProvider,
    userId: () -> String?,
    private val coroutineScope: CoroutineScope,
    private val playVideo: PlayVideo,
    private val vmapService: VmapService,
) : AdsProvider {
    /**
     * Nothing in this class assigns it, so it stays null; the private setter keeps outside code
     * from changing it.
     */
    override var seekHandlerAdBreaks: Flow<List<SeekHandlerAdBreak>>? = null
        private set

    /**
     * The lazy body runs on first access, after construction, so adsUri is already set even though
     * it is declared further down.
     */
    private val adsLoader by lazy { adsLoaderProvider.getAdsLoader(adsUri.toString()) }

    /**
     * Lazy as well, so reading it forces the loader to be created.
     */
    override val rawAdEvents: Flow<RawAdEvent> by lazy { adsLoader.rawAdEvents }

    /**
     * Built with isPauseAd = false, which selects the regular flags and the VMAP response type.
     */
    private val globalParams = FreeWheelUriBuilder.buildGlobalParams(
        adsMetadata,
        adsConfig,
        playVideo,
        playerInit.clientConfig,
        isPauseAd = false,
    )
    /**
     * Shared by the regular and pause-ad URIs; the userId lambda and the consent provider are
     * invoked here once, at construction.
     */
    private val keyValues = FreeWheelUriBuilder.buildKeyValues(
        adsMetadata,
        playerInit,
        playVideo,
        adsConfig,
        userId,
    )
    /**
     * buildGlobalParams keeps its leading '?' while buildKeyValues drops its own, so the result
     * reads as base?prof=…&nw=…;<key-values>.
     */
    private val adsUriString = adsConfig.baseUrl + globalParams + ";" + keyValues
    private val adsUri: Uri = Uri.parse(adsUriString)
    private val pauseAdGlobalParams = FreeWheelUriBuilder.buildGlobalParams(
        adsMetadata,
        adsConfig,
        playVideo,
        playerInit.clientConfig,
        isPauseAd = true,
    )
    private val pauseAdParamsForAdSlot = FreeWheelUriBuilder.buildParamsForPauseAdSlot(adsConfig)
    /**
     * Same shape as the regular URI, plus a third ';' section holding the slot parameters.
     */
    private val pauseAdUriString = adsConfig.baseUrl + pauseAdGlobalParams + ";" + keyValues + ";" + pauseAdParamsForAdSlot
    private val pauseAdsUri: Uri? = Uri.parse(pauseAdUriString)
    override val type: AdsProviderType = AdsProviderType.CSAI
    override val name: AdsProviderName = AdsProviderName.FREE_WHEEL

    override val adImmunityRemainingMs: StateFlow<Long?>
        get() = adsLoader.adImmunityRemainingMs

    override val playedAds: Set<AdReference>
        get() = adsLoader.playedAds

    override val adState: StateFlow<InternalAdState>
        get() = adsLoader.adState

    override val upcomingAdBreaks: StateFlow<List<InternalAdBreakMarker>>
        get() = adsLoader.upcomingAdBreaks

    /**
     * With no replay, a buffer of 10 and DROP_OLDEST, emitting never suspends; an eleventh unread
     * error evicts the oldest.
     */
    private val _recoverableError = MutableSharedFlow<PlaybackException>(
        replay = 0,
        extraBufferCapacity = 10,
        BufferOverflow.DROP_OLDEST,
    )
    /**
     * Combined recoverableError from FreeWheel's VmapAdsLoader and this provider
     */
    override val recoverableError: Flow<PlaybackException> by lazy {
        // Collecting this subscribes to both sources, which also forces creation of the lazy
        // loader.
        merge(_recoverableError, adsLoader.recoverableError)
    }

    override suspend fun start(mediaItem: MediaItem): MediaItemWithPosition {
        // The loader is seeded before the media item is returned, so the start position, played
        // ads and immunity are in place before the caller receives it.
        adsLoader.startPositionMs = playVideo.playbackOptions.startPosition.ms
        // Copied into a new mutable set, so changes the loader makes do not write back into the
        // playback options.
        adsLoader.playedAds = playVideo.playbackOptions.alreadyPlayedAds.toMutableSet()
        playVideo.playbackOptions.initialAdImmunityMs?.let { initialImmunityMs ->
            adsLoader.startAdImmunity(initialImmunityMs)
        }

        // The ad URI becomes the media item's ads configuration, which is how the player reaches
        // the loader with this request.
        return MediaItemWithPosition(
            mediaItem = mediaItem
                .buildUpon()
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration
                        .Builder(adsUri)
                        .build(),
                ).build(),
            streamType = StreamType.FreeWheelVod,
        )
    }

    /**
     * If nothing has touched the loader yet, accessing it here creates it just to release it.
     */
    override fun destroy() {
        adsLoader.release()
    }

    override fun handleAdEvent(adEvent: AdEvent) {
        adsLoader.handleAdEvent(adEvent)
    }

    override suspend fun loadPauseAd(): PauseAdData? =
        supervisorScope {
            try {
                // Reached with a non-null value, because Uri.parse returned a Uri at construction.
                val pauseAdUri = pauseAdsUri ?: return@supervisorScope null
                Timber.d("Pause ads URI: $pauseAdUri")
                // Asks for an image creative; only the first media file of the response is used.
                val vastData = vmapService.loadSingleAd(pauseAdUri.toString(), isImage = true)
                val mediaFile = vastData?.mediaFiles?.firstOrNull()
                // Both a VAST response and at least one media file are needed; if either is
                // missing, the method logs and returns null.
                if (vastData != null && mediaFile != null) {
                    val pauseAdData = PauseAdData(
                        id = vastData.id,
                        imageUri = Uri.parse(mediaFile.url),
                        clickThroughUri = vastData.clickThroughUrl?.let { url -> Uri.parse(url) },
                        adProviderData = vastData,
                    )
                    Timber.d("Pause ad: $pauseAdData")
                    pauseAdData
                } else {
                    Timber.e("Pause ad has no media file")
                    null
                }
            } catch (exception: Exception) {
                // A failure while loading or parsing is wrapped as a SILENT_ERROR with code PA1001
                // and only logged, so the caller gets null rather than an exception.
                val error = PlaybackException(
                    message = "Failed to load pause ad",
                    cause = exception,
                    category = ErrorCategory.SILENT_ERROR,
                    code = "PA1001",
                )
                Timber.e(error)
                null
            }
        }

    override fun handlePauseAdEvent(pauseAdEvent: PauseAdEvent) {
        adsLoader.handlePauseAdEvent(pauseAdEvent)
    }
}
