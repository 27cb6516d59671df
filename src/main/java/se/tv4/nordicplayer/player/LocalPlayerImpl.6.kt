package se.tv4.nordicplayer.player

import android.content.Context
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.util.isConnectedToInternet
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.VideoPlayback
import timber.log.Timber

class LocalPlayerImpl(
    private val context: Context,
    val videoService: VideoService,
    private val streamTypeHandler: StreamTypeHandler,
) : LocalPlayer() {
    internal var firstFrameRenderedTimestampMs: Long? = null
    private var startCalledTimestampMs: Long? = null

    override suspend fun preload(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String?,
    ) {
        when (val currentPreloadState = preloadState.value) {
            PreloadState.NoPreload -> Unit
            is PreloadState.Preloaded, is PreloadState.Preloading -> {
                if (currentPreloadState.assetId == assetId) {
                    Timber.d("Ignoring preload; preload already in progress: $assetId: $currentPreloadState")
                    return
                } else {
                    Timber.d("Different asset is preloading or preloaded - stopping")
                    stopPlayback()
                }
            }
        }
        Timber.d("Preload started: $assetId")
        preloadState.value = PreloadState.Preloading(assetId)
        val videoPlayback = try {
            loadVideoPlaybackWithAuthRetry(
                assetId,
                true,
                overrideStreamingProtocol,
                videoService,
                userSessionHandler,
                null,
                playerInit.consentStringProvider,
            )
        } catch (e: Exception) {
            return handleError(assetId, e)
        }
        start(videoPlayback, playbackOptions.copy(isPreload = true))
        preloadState.value = PreloadState.Preloaded(assetId)
        Timber.d("Preload done: $assetId")
        executeOnPreloaded?.invoke()
        executeOnPreloaded = null
    }

    private var executeOnPreloaded: (() -> Unit)? = null

    override suspend fun startAsset(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String?,
        offlineFallbackData: OfflineFallbackData?,
    ) {
        startCalledTimestampMs = System.currentTimeMillis()
        firstFrameRenderedTimestampMs = null

        val currentPreloadState = preloadState.value
        if (currentPreloadState is PreloadState.Preloaded || currentPreloadState is PreloadState.Preloading) {
            Timber.w("startAsset called with $currentPreloadState - should not use startAsset in combination with preload(), use play() instead")
            return
        }

        val videoPlayback = try {
            loadVideoPlaybackWithAuthRetry(
                assetId,
                isConnectedToInternet(context),
                overrideStreamingProtocol,
                videoService,
                userSessionHandler,
                offlineFallbackData,
                playerInit.consentStringProvider,
            )
        } catch (e: Exception) {
            return handleError(assetId, e)
        }
        startWithValidManifest(videoPlayback, playbackOptions)
    }

    @Deprecated("Use startAsset instead")
    override suspend fun start(videoPlayback: VideoPlayback, playbackOptions: PlaybackOptions) {
        startCalledTimestampMs = System.currentTimeMillis()
        firstFrameRenderedTimestampMs = null

        streamTypeHandler.updateFromPlayback(videoPlayback, playbackOptions)

        // Without an original url the playback has to be reloaded, unless the player is offline
        val hasOriginalUrl = streamTypeHandler.getOriginalUrl().isNullOrEmpty().not()
        val hasValidVideoPlayback =
            hasOriginalUrl || clientConfig.playerMode == PlayerMode.OFFLINE
        val newVideoPlayback = if (hasValidVideoPlayback.not()) {
            // Refresh the session, then load the videoPlayback
            try {
                userSessionHandler.refresh()
            } catch (e: Exception) {
                return handleError(videoPlayback.video.assetId, e)
            }
            try {
                val accessToken = userSessionHandler.currentAccessToken?.value
                videoService.load(
                    videoPlayback.video.assetId,
                    accessToken,
                    videoPlayback.overrideStreamingProtocol,
                    playerInit.consentStringProvider,
                )
            } catch (e: Exception) {
                return handleError(videoPlayback.video.assetId, e)
            }
        } else {
            videoPlayback
        }

        startWithValidManifest(newVideoPlayback, playbackOptions)
    }


}
