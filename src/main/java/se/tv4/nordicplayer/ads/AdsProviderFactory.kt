/*
 * Chooses and builds the ad provider for each video, and owns the VMAP service, tracking service
 * and ads loader that every video shares. createAdsProvider returns null when the video has no ads
 * metadata. It also returns null when the stream names VelnoDex or PRISM but SSAI is disabled in
 * playback options. Otherwise a VelnoDex or PRISM server-side provider wraps an optional FreeWheel
 * provider, or the FreeWheel provider is used alone. clear resets only the shared loader.
 */
package se.tv4.nordicplayer.ads

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.source.ads.AdsLoader

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

import se.tv4.nordicplayer.ads.prism.PrismAdsProvider
import se.tv4.nordicplayer.ads.prism.PrismLoaderService
import se.tv4.nordicplayer.ads.prism.PrismLoaderServiceImpl
import se.tv4.nordicplayer.ads.vmap.VmapAdTrackingService
import se.tv4.nordicplayer.ads.vmap.VmapAdTrackingServiceImpl
import se.tv4.nordicplayer.ads.vmap.VmapAdsLoaderProvider
import se.tv4.nordicplayer.ads.vmap.VmapService
import se.tv4.nordicplayer.ads.vmap.VmapServiceImpl
import se.tv4.nordicplayer.ads.vmap.freewheel.FreeWheelAdsProvider
import se.tv4.nordicplayer.ads.velnodex.VelnoDexAdsProvider
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.StreamTypeHandler
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.SsaiProvider

internal class AdsProviderFactory(
    private val localPlayer: LocalPlayer,
    private val playerInit: PlayerInit,
    private val coroutineScope: CoroutineScope,
    private val streamTypeHandler: StreamTypeHandler,
    private val stateDumpForLogging: () -> Map<String, String>,
    private val lifecycle: Lifecycle,
    httpWorkaroundClient: () -> OkHttpClient,
    application: Application,
) {
    /**
     * The VMAP and tracking services are built once here, so the loader and all providers for
     * later videos reuse the same instances.
     */
    private val vmapService: VmapService = VmapServiceImpl(httpWorkaroundClient())
    private val vmapAdTrackingService: VmapAdTrackingService =
        VmapAdTrackingServiceImpl(httpWorkaroundClient())
    private val vmapAdsLoaderProvider: VmapAdsLoaderProvider = VmapAdsLoaderProvider(
        localPlayer = localPlayer,
        vmapService = vmapService,
        vmapAdTrackingService = vmapAdTrackingService,
        coroutineScope = coroutineScope,
        application = application,
    )
    /**
     * The same VMAP loader is exposed as a Media3 AdsLoader.Provider, so the player and FreeWheel
     * providers work with one instance.
     */
    val adsLoaderProvider: AdsLoader.Provider = vmapAdsLoaderProvider
    /**
     * Built lazily, so the HTTP client for PRISM is only requested the first time a PRISM provider
     * is created.
     */
    private val prismLoaderService: PrismLoaderService by lazy {
        PrismLoaderServiceImpl(httpWorkaroundClient())
    }

    fun createAdsProvider(playVideo: PlayVideo, videoCoroutineScope: CoroutineScope): AdsProvider? {
        // FreeWheel is built only when both the player config and the video's metadata carry
        // FreeWheel settings. It may then be the whole provider or be handed into an SSAI
        // provider.
        val freeWheelAdsConfig = playerInit.playerConfig.adsConfig?.freeWheelAdsConfig
        val freeWheelAdMetadata = playVideo.videoPlayback.adsMetadata?.freeWheelAdsMetadata
        val freeWheelAdsProvider =
            if (freeWheelAdsConfig != null && freeWheelAdMetadata != null) {
                // It uses the factory-wide coroutine scope rather than videoCoroutineScope, unlike
                // both SSAI providers below.
                FreeWheelAdsProvider(
                    adsLoaderProvider = vmapAdsLoaderProvider,
                    coroutineScope = coroutineScope,
                    adsConfig = freeWheelAdsConfig,
                    adsMetadata = freeWheelAdMetadata,
                    playVideo = playVideo,
                    playerInit = playerInit,
                    vmapService = vmapService,
                    userId = { localPlayer.userSessionHandler.currentUserId },
                )
            } else {
                null
            }
        // Without ads metadata the result is null, whatever the stream's SSAI provider is.
        return if (playVideo.videoPlayback.adsMetadata != null) {
            // Any other ssaiProvider value falls back to the FreeWheel provider. That provider is
            // null when its config or metadata is missing.
            when (playVideo.videoPlayback.ssaiProvider) {
                SsaiProvider.VELNODEX -> {
                    // With SSAI turned off, a VelnoDex stream gets no ad provider at all, not
                    // FreeWheel as a fallback.
                    if (playVideo.playbackOptions.enableSsai) {
                        // FreeWheel, if built, is passed in only as the pause-ad source.
                        VelnoDexAdsProvider(
                            pauseAdsProvider = freeWheelAdsProvider,
                            coroutineScope = videoCoroutineScope,
                            player = localPlayer,
                            playVideo = playVideo,
                            playerInit = playerInit,
                            streamTypeHandler = streamTypeHandler,
                            stateDumpForLogging = stateDumpForLogging,
                        )
                    } else {
                        null
                    }
                }
                SsaiProvider.PRISM -> {
                    if (playVideo.playbackOptions.enableSsai) {
                        // Here FreeWheel is handed in as the client-side provider, together with
                        // the shared tracking service, the lazily built loader service and the
                        // lifecycle.
                        PrismAdsProvider(
                            cSaiAdsProvider = freeWheelAdsProvider,
                            coroutineScope = videoCoroutineScope,
                            player = localPlayer,
                            lifecycle = lifecycle,
                            playVideo = playVideo,
                            prismLoaderService = prismLoaderService,
                            stateDumpForLogging = stateDumpForLogging,
                            vmapAdTrackingService = vmapAdTrackingService,
                        )
                    } else {
                        null
                    }
                }
                else -> freeWheelAdsProvider
            }
        } else {
            null
        }
    }

    /**
     * Clears the shared VMAP ads loader; providers already created are not touched here.
     */
    fun clear() {
        vmapAdsLoaderProvider.clear()
    }
}
