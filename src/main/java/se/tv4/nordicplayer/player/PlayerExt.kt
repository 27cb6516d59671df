package se.tv4.nordicplayer.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import androidx.media3.exoplayer.ExoPlaybackException
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.requestWithAuthRetry
import se.tv4.nordicplayer.util.getHttpErrorBody
import se.tv4.nordicplayer.util.getHttpStatusCode
import se.tv4.nordicplayer.util.getHttpUri
import se.tv4.nordicplayer.util.isAndroidTv
import se.tv4.nordicplayer.util.isIoException
import se.tv4.nordicplayer.util.isUnauthorizedException
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.plus
import timber.log.Timber

private const val SCRUB_MS = 15_000L

/**
 * Loads the video playback for the asset with auth retry, falling back to offline playback when possible.
 *
 * @param assetId asset to load
 * @param hasInternet when false and [offlineFallbackData] is set, offline playback is used directly
 * @param overrideStreamingProtocol replaces the default streaming protocol when set
 */
internal suspend fun loadVideoPlaybackWithAuthRetry(
    assetId: String,
    hasInternet: Boolean,
    overrideStreamingProtocol: String? = null,
    videoService: VideoService,
    userSessionHandler: UserSessionHandler,
    offlineFallbackData: OfflineFallbackData?,
    consentString: () -> String,
): VideoPlayback {
    // Offline playback is used up front only when there is no internet and fallback data exists.
    if (!hasInternet && offlineFallbackData != null) {
        // without internet, play the downloaded content offline
        return videoService.newOfflineVideoPlayback(assetId, offlineFallbackData)
    }
    return try {
        requestWithAuthRetry(userSessionHandler) {
            videoService.load(
                assetId = assetId,
                accessToken = userSessionHandler.currentAccessToken?.value,
                overrideProtocol = overrideStreamingProtocol,
                consentString = consentString,
            )
        }
    } catch (e: Exception) {
        // if loading fails, fall back to offline playback when offline data is available
        offlineFallbackData?.let {
            Timber.w(e, "Falling back to offline playback for assetId=$assetId due to error loading video playback")
            videoService.newOfflineVideoPlayback(assetId, it)
        } ?: throw e
    }
}

/**
 * Starts the given video playback in a job launched on [coroutineScope].
 *
 * @param videoPlayback video playback to start playing
 * @param delayedByMs optional delay to wait before starting playback
 * @param coroutineScope coroutine scope to run job on
 */
fun LocalPlayer.startInBackground(
    videoPlayback: VideoPlayback,
    playbackOptions: PlaybackOptions,
    coroutineScope: CoroutineScope,
    delayedByMs: Long? = null,
): Job {
    return coroutineScope.launch {
        try {
            // The delay sits inside the try, so cancelling during the wait rethrows below and
            // handleError ignores it.
            delayedByMs?.let { delay(it) }
            start(videoPlayback = videoPlayback, playbackOptions = playbackOptions)
        } catch (e: Exception) {
            try {
                // Only an unauthorized failure gets one session refresh and a reload from the
                // service. Any failure of the retry goes straight to handleError, with no further
                // attempt.
                if (!e.isUnauthorizedException()) {
                    // throw so that we can handle error below
                    throw e
                }
                // refresh the session and retry the playback once more
                userSessionHandler.refresh()
                start(
                    videoPlayback = videoService.load(
                        assetId = videoPlayback.video.assetId,
                        accessToken = userSessionHandler.currentAccessToken?.value,
                        overrideProtocol = videoPlayback.overrideStreamingProtocol,
                        consentString = playerInit.consentStringProvider,
                    ),
                    playbackOptions = playbackOptions,
                )
            } catch (e: Exception) {
                handleError(
                    assetId = videoPlayback.video.assetId,
                    exception = e,
                )
            }
        }
    }
}

fun Player.handleError(
    assetId: String,
    exception: Exception,
) {
    // next throwable in the chain, unwrapping the inner exception of ExoPlaybackException
    fun Throwable.unwrapCause(): Throwable? {
        // Returning null ends the sequence. An ExoPlaybackException of any other type also ends it
        // rather than following its generic cause.
        return when (this) {
            is CancellationException -> return null
            is ExoPlaybackException -> when (this.type) {
                ExoPlaybackException.TYPE_SOURCE -> sourceException
                ExoPlaybackException.TYPE_RENDERER -> rendererException
                ExoPlaybackException.TYPE_UNEXPECTED -> unexpectedException
                else -> null
            }

            else -> cause
        }
    }

    // Any CancellationException anywhere in the cause chain, including inside an
    // ExoPlaybackException, means the work was cancelled, so nothing is reported. The coroutine
    // cancellation exception is this same JVM type, so job cancellation lands here too.
    val cancel: Throwable? = generateSequence(exception as Throwable) { it.unwrapCause() }
        .firstOrNull { it is CancellationException }
    if (cancel != null) {
        // we do not want to handle anything if the cancel signal exists
        return
    }

    // An existing PlaybackException anywhere in the chain is forwarded unchanged, so it is never
    // wrapped twice and the category and code below do not apply.
    generateSequence(exception as Throwable) { it.unwrapCause() }
        .filterIsInstance<PlaybackException>()
        .firstOrNull()
        ?.let {
            handlePlaybackError(it)
            return
        }

    val category = when {
        exception is PlayApiException -> exception.category
        exception.isUnauthorizedException() -> ErrorCategory.INTEGRATION_ERROR
        exception.isIoException() -> ErrorCategory.NETWORK_TIMEOUT
        else -> ErrorCategory.FATAL_ERROR
    }
    // Unauthorized is checked before IO, so an exception matching both gets "L1002". A
    // PlayApiException keeps its own category but still gets its code from these checks.
    val code = when {
        exception.isUnauthorizedException() -> "L1002"
        exception.isIoException() -> "L1003"
        else -> "L1001"
    }
    val stateDump = stateDumpForLogging + exception.toExtraErrorLoggingState(assetId)
    handlePlaybackError(
        PlaybackException(exception.message, exception, category, code, stateDump),
    )
}

fun Player.scrubForward() = scrub(false)

fun Player.scrubBackward() = scrub(true)

fun Player.scrub(
    backward: Boolean,
    amountMs: Long = SCRUB_MS,
) {
    // Does nothing while the position is unknown.
    playbackPosition.value?.let {
        // With the default step, backward seeks to the position minus 15 000 ms.
        val diff = if (backward) -amountMs else amountMs
        seek(it.value + diff.toDuration(DurationUnit.MILLISECONDS))
    }
}

/**
 * Returns true when pausing is allowed right now: pausing is possible and either no ad is playing,
 * the content is not live, or ads can be skipped.
 */
val Player.canPauseNow: Boolean
    get() = canPause.value == true &&
        (videoAd.value == null || isLive.value == false || canSkipAds.value == true)

fun Player.shouldMatchContentFrameRateAlways(context: Context): Boolean {
    return context.shouldMatchContentFrameRateAlwaysEnabledByUser() &&
        clientConfig.playerMode != PlayerMode.PREVIEW &&
        clientConfig.deviceType.isAndroidTv()
}

private fun Context.shouldMatchContentFrameRateAlwaysEnabledByUser(): Boolean {
    val displayManager = applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    // The user preference can only be read from Android 12 (API S) on. Older versions return false
    // without reading it.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        displayManager.matchContentFrameRateUserPreference == DisplayManager.MATCH_CONTENT_FRAMERATE_ALWAYS
}

private fun Exception.toExtraErrorLoggingState(assetId: String): Map<String, String> {
    val baseMap = mapOf("assetId" to assetId)
    // HTTP fields are added only when a status code exists. A missing body or URL becomes "none",
    // so all three keys are present together.
    return getHttpStatusCode()?.let {
        baseMap + mapOf(
            "httpErrorCode" to it.toString(),
            "httpErrorBody" to (getHttpErrorBody() ?: "none"),
            "httpErrorUrl" to (getHttpUri()?.toString() ?: "none"),
        )
    } ?: baseMap
}
