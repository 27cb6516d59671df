/*
 * Turns a player PlaybackException into either a recovery action or a reported error.
 * getProcessedPlayerError first clears the decoder info cache for unexpected and renderer errors.
 * It then tries handlers in a fixed order: SSAI restart, illegal argument or state restart, proxy
 * block, DRM fallback, behind live window and codec retry. The first handler that takes the error
 * ends processing, and a recovery returns null. Most handlers find their trigger by walking the
 * cause chain and unpacking ExoPlaybackException by its type. Errors no handler recovers become a
 * categorized PlaybackException whose metadata is the player state dump plus any HTTP response
 * code and body.
 */
package se.tv4.nordicplayer.player

import android.content.Context
import android.media.MediaCodec

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope

import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.util.isCodecError
import se.tv4.nordicplayer.util.isConnectedToInternet
import se.tv4.nordicplayer.util.isHttpForbiddenException
import se.tv4.nordicplayer.util.isIoException
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.plus

import timber.log.Timber

/**
 * Delay passed to the SSAI, DRM and codec restarts; the illegal state restart does not pass it.
 */
private const val RETRY_DELAY_MS = 500L
/**
 * Ad immunity given to playback restarted after an error, 60 seconds.
 */
private const val AD_IMMUNITY_ON_ERROR_MS = 60_000L
/**
 * Offset added to the resume position on retries, e.g. a start of 10000 ms retries at 10500 ms.
 */
private const val JUMP_FORWARD_ON_RETRY_BY_MS = 500L
/**
 * Response bodies of this many bytes or more are left out of error metadata rather than cut.
 */
private const val MAX_ERROR_BODY_DUMP_LENGTH = 300

/**
 * Returns null when a handler recovered from the error, else the exception to report. The order of
 * handlers matters, because each one that matches returns early and the later ones never see the
 * error.
 */
internal fun getProcessedPlayerError(
    error: PlaybackException,
    errorFiltering: ErrorFiltering,
    localPlayer: LocalPlayer,
    coroutineScope: CoroutineScope,
    canRetryInitialCodecErrors: Boolean,
    firstFrameRendered: Boolean,
    canRetryDrmException: Boolean,
    adsProviderType: AdsProviderType?,
    isDuringAdBreak: Boolean,
    context: Context,
    onRetryCodecError: (startTime: Long, playRequestDelayMs: Long) -> Unit
): se.tv4.nordicplayer.state.PlaybackException? {
    // Clear cached decoder info on renderer and unexpected errors.
    val exoErrorType = (error as? ExoPlaybackException)?.type
    if (exoErrorType == ExoPlaybackException.TYPE_UNEXPECTED || exoErrorType == ExoPlaybackException.TYPE_RENDERER) {
        MediaCodecUtil.clearDecoderInfoCache()
    }

    // During connected SSAI playback this matches any error, not only I/O, so it runs before every
    // other handler.
    if (handleRecoverableSsaiException(
            error, errorFiltering, localPlayer, adsProviderType, coroutineScope, context
        )
    ) {
        return null
    }

    if (handleRecoverableIllegalStateException(
            error, errorFiltering, localPlayer, coroutineScope, firstFrameRendered
        )
    ) {
        return null
    }

    // A non-null result is returned as is, skipping the DRM, live window and codec handlers.
    handleProxyBlocked(error, errorFiltering, localPlayer)?.let { return it }

    if (handleRecoverableDrmException(
            error, errorFiltering, localPlayer, canRetryDrmException, coroutineScope
        )
    ) {
        return null
    }

    // Recovers in place on the current player, without marking the error ignored or restarting
    // playback.
    if (handleBehindLiveWindow(error, localPlayer)) return null

    if (handleRecoverableCodecError(
            error, localPlayer, errorFiltering, canRetryInitialCodecErrors,
            firstFrameRendered, onRetryCodecError
        )
    ) {
        return null
    }

    // Any errors that are not recoverable above are given a category based on their cause.
    val errorCategory = when {
        // Only I/O causes are treated as network timeouts; codec errors that could not be retried,
        // and all other errors, fall to FATAL_ERROR.
        error.isIoException() -> se.tv4.nordicplayer.state.ErrorCategory.NETWORK_TIMEOUT
        else -> se.tv4.nordicplayer.state.ErrorCategory.FATAL_ERROR
    }

    // Only this result passes isDuringAdBreak; the proxy-blocked result does not set it.
    return se.tv4.nordicplayer.state.PlaybackException(
        message = "ExoPlayer error: ${error.message}",
        cause = error,
        category = errorCategory,
        code = "P1001",
        metadata = error.getErrorMetadata(localPlayer),
        isDuringAdBreak = isDuringAdBreak
    )
}

// An HTTP Forbidden error outside of DRM licensing is reported as a proxy block.
private fun handleProxyBlocked(
    error: PlaybackException,
    errorFiltering: ErrorFiltering,
    localPlayer: LocalPlayer
): se.tv4.nordicplayer.state.PlaybackException? {
    if (error.isHttpForbiddenException()) {
        // Walks the cause chain from the top. A DrmSessionException anywhere means the Forbidden
        // status came from licensing, so the error is left to the later handlers.
        var currentException: Throwable? = error
        while (currentException != null) {
            if (currentException is DrmSession.DrmSessionException) {
                // This error may occur for DRM licensing.
                return null
            }
            // ExoPlaybackException holds its inner error in a field chosen by type, so each type
            // is unpacked. Any other type ends the walk with null.
            currentException = when (currentException) {
                is ExoPlaybackException -> when (currentException.type) {
                    ExoPlaybackException.TYPE_SOURCE -> currentException.sourceException
                    ExoPlaybackException.TYPE_RENDERER -> currentException.rendererException
                    ExoPlaybackException.TYPE_UNEXPECTED -> currentException.unexpectedException
                    else -> null
                }
                else -> currentException.cause
            }
        }
        // The raw error is marked ignored, while the wrapped PROXY_BLOCKED exception is what the
        // caller reports.
        errorFiltering.setIgnoredException(error)
        return se.tv4.nordicplayer.state.PlaybackException(
            message = "HTTP Forbidden error (proxy blocked): ${error.message}",
            cause = error,
            category = se.tv4.nordicplayer.state.ErrorCategory.PROXY_BLOCKED,
            code = "P1004",
            metadata = error.getErrorMetadata(localPlayer)
        )
    }

    return null
}

// For SSAI playback while connected, reinitialize the playback slightly
// further into the stream instead of failing.
private fun handleRecoverableSsaiException(
    error: PlaybackException,
    errorFiltering: ErrorFiltering,
    localPlayer: LocalPlayer,
    adsProviderType: AdsProviderType?,
    coroutineScope: CoroutineScope,
    context: Context
): Boolean {
    // Needs SSAI as the provider type, a captured playback state, SSAI enabled in its options and
    // a live connection. If any of these is missing, the error falls through to the other
    // handlers.
    if (adsProviderType == AdsProviderType.SSAI) {
        val currentPlaybackState = localPlayer.extractPlaybackState()
        if (currentPlaybackState != null) {
            val playbackOptions = currentPlaybackState.playbackOptions
            if (playbackOptions != null && playbackOptions.enableSsai && context.isConnectedToInternet()) {
                Timber.e(error, "Recoverable I/O error")
                errorFiltering.setIgnoredException(error)
                // Restarts with SSAI turned off, so later errors in the restarted playback cannot
                // take this path again. Playback resumes 500 ms further in, after a 500 ms delay.
                localPlayer.startInBackground(
                    currentPlaybackState.videoPlayback,
                    currentPlaybackState.playbackOptions.copy(
                        startPosition = currentPlaybackState.playbackOptions.startPosition + JUMP_FORWARD_ON_RETRY_BY_MS.milliseconds,
                        enableSsai = false,
                        initialAdImmunityMs = AD_IMMUNITY_ON_ERROR_MS
                    ),
                    coroutineScope,
                    RETRY_DELAY_MS
                )
                return true
            }
        }
    }
    return false
}

// Restarts playback from the origin stream when an IllegalArgumentException or
// IllegalStateException is found in the cause chain.
private fun handleRecoverableIllegalStateException(
    error: PlaybackException,
    errorFiltering: ErrorFiltering,
    localPlayer: LocalPlayer,
    coroutineScope: CoroutineScope,
    firstFrameRendered: Boolean
): Boolean {
    // First searches the cause chain for an IllegalArgumentException. Only if none is found does
    // it search the chain again for an IllegalStateException.
    var illegalArgumentException: Throwable? = error
    while (illegalArgumentException != null) {
        if (illegalArgumentException is IllegalArgumentException) {
            break
        }
        illegalArgumentException = when (illegalArgumentException) {
            is ExoPlaybackException -> when (illegalArgumentException.type) {
                ExoPlaybackException.TYPE_SOURCE -> illegalArgumentException.sourceException
                ExoPlaybackException.TYPE_RENDERER -> illegalArgumentException.rendererException
                ExoPlaybackException.TYPE_UNEXPECTED -> illegalArgumentException.unexpectedException
                else -> null
            }
            else -> illegalArgumentException.cause
        }
    }
    // Finding an IllegalArgumentException skips the state search and goes straight to the retry
    // check.
    if (illegalArgumentException == null) {
        var targetException: Throwable? = error
        var illegalStateException: IllegalStateException? = null
        while (targetException != null) {
            if (targetException is IllegalStateException) {
                illegalStateException = targetException
                break
            }
            targetException = when (targetException) {
                is ExoPlaybackException -> when (targetException.type) {
                    ExoPlaybackException.TYPE_SOURCE -> targetException.sourceException
                    ExoPlaybackException.TYPE_RENDERER -> targetException.rendererException
                    ExoPlaybackException.TYPE_UNEXPECTED -> targetException.unexpectedException
                    else -> null
                }
                else -> targetException.cause
            }
        }
        // Neither exception type appears in the chain, so this handler declines the error.
        if (illegalStateException == null) {
            return false
        }
    }
    val currentPlaybackState = localPlayer.extractPlaybackState()
    // A retry is allowed once the first frame has rendered, or while startup retries are still
    // enabled. The restart turns startup retries off, so an error before the first frame is
    // retried at most once.
    if (currentPlaybackState != null && (currentPlaybackState.playbackOptions.canRetryStartupIllegalStateErrors || firstFrameRendered)) {
        Timber.e(error, "Recoverable illegal state error")
        errorFiltering.setIgnoredException(error)
        // Restarts on the ORIGIN stream type at the unchanged start position, with no delay
        // argument.
        localPlayer.startInBackground(
            currentPlaybackState.videoPlayback,
            currentPlaybackState.playbackOptions.copy(
                canRetryStartupIllegalStateErrors = false,
                usedStreamSwitchType = StreamSwitchType.ORIGIN,
                initialAdImmunityMs = AD_IMMUNITY_ON_ERROR_MS
            ),
            coroutineScope
        )
        return true
    }
    return false
}

// On a crypto error, retry once with the fallback DRM.
private fun handleRecoverableDrmException(
    error: PlaybackException,
    errorFiltering: ErrorFiltering,
    localPlayer: LocalPlayer,
    canRetryDrmException: Boolean,
    coroutineScope: CoroutineScope
): Boolean {
    // Looks for a MediaCodec.CryptoException anywhere in the cause chain.
    var codecException: Throwable? = error
    while (codecException != null) {
        if (codecException is MediaCodec.CryptoException) {
            break
        }
        codecException = when (codecException) {
            is ExoPlaybackException -> when (codecException.type) {
                ExoPlaybackException.TYPE_SOURCE -> codecException.sourceException
                ExoPlaybackException.TYPE_RENDERER -> codecException.rendererException
                ExoPlaybackException.TYPE_UNEXPECTED -> codecException.unexpectedException
                else -> null
            }
            else -> codecException.cause
        }
    }
    // Both a crypto cause and the caller's permission are needed.
    if (codecException != null && canRetryDrmException) {
        val currentPlaybackState = localPlayer.extractPlaybackState()
        if (currentPlaybackState != null) {
            val playbackOptions = currentPlaybackState.playbackOptions
            // The restart sets useFallbackDrm, so once the fallback DRM is in use, further crypto
            // errors are not retried here.
            if (playbackOptions != null && !playbackOptions.useFallbackDrm) {
                Timber.e(error, "Recoverable DRM error")
                Timber.e(
                    (codecException as? MediaCodec.CryptoException),
                    "Recoverable DRM error crypto exception"
                )
                errorFiltering.setIgnoredException(error)
                localPlayer.startInBackground(
                    currentPlaybackState.videoPlayback,
                    currentPlaybackState.playbackOptions.copy(
                        startPosition = currentPlaybackState.playbackOptions.startPosition + JUMP_FORWARD_ON_RETRY_BY_MS.milliseconds,
                        useFallbackDrm = true,
                        initialAdImmunityMs = AD_IMMUNITY_ON_ERROR_MS
                    ),
                    coroutineScope,
                    RETRY_DELAY_MS
                )
                return true
            }
        }
    }
    return false
}

private fun handleBehindLiveWindow(
    error: PlaybackException,
    localPlayer: LocalPlayer
): Boolean {
    // When behind the live window, seek to the default position and prepare the player again.
    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
        // Seeks to the default position, which on a live stream is its live edge, then prepares
        // again to resume.
        with(localPlayer.exoPlayer) {
            seekToDefaultPosition()
            prepare()
        }
        return true
    }

    return false
}

private fun handleRecoverableCodecError(
    error: PlaybackException,
    localPlayer: LocalPlayer,
    errorFiltering: ErrorFiltering,
    canRetryInitialCodecErrors: Boolean,
    firstFrameRendered: Boolean,
    onRetryCodecError: (startTime: Long, playRequestDelayMs: Long) -> Unit
): Boolean {
    // Either a codec error on the top-level error or an IndexOutOfBoundsException anywhere in the
    // cause chain triggers the retry.
    var codecException: Throwable? = if (error.isCodecError()) error else null
    var indexOutOfBoundsException: Throwable? = null
    var currentException: Throwable? = error
    while (currentException != null) {
        if (currentException is IndexOutOfBoundsException) {
            indexOutOfBoundsException = currentException
            break
        }
        currentException = when (currentException) {
            is ExoPlaybackException -> when (currentException.type) {
                ExoPlaybackException.TYPE_SOURCE -> currentException.sourceException
                ExoPlaybackException.TYPE_RENDERER -> currentException.rendererException
                ExoPlaybackException.TYPE_UNEXPECTED -> currentException.unexpectedException
                else -> null
            }
            else -> currentException.cause
        }
    }
    if (codecException != null || indexOutOfBoundsException != null) {
        // Codec errors can be transient, so retry a bit further into the stream if allowed.
        if (canRetryInitialCodecErrors || firstFrameRendered) {
            Timber.e(error, "Retrying on sudden decoder error")
            errorFiltering.setIgnoredException(codecException ?: error)
            // Cleared here as well, because a codec error need not be of the renderer or
            // unexpected types that the top-level clear covers.
            MediaCodecUtil.clearDecoderInfoCache()
            // A null position counts as 0, so the callback then gets 500 ms. At 42000 ms it gets
            // 42500, with a 500 ms delay in both cases.
            onRetryCodecError((localPlayer.currentPlaybackPositionMs ?: 0) + JUMP_FORWARD_ON_RETRY_BY_MS, RETRY_DELAY_MS)
            return true
        }
    }
    return false
}

private fun PlaybackException.getErrorMetadata(localPlayer: LocalPlayer): Map<String, String> {
    // Unpacking ExoPlaybackException by type handles nested HTTP exceptions.
    var responseCodeException: Throwable? = this
    // Stops at the first InvalidResponseCodeException, or at null when none exists, unpacking
    // ExoPlaybackException the same way as the handlers above.
    while (responseCodeException != null && responseCodeException !is HttpDataSource.InvalidResponseCodeException) {
        responseCodeException = when (responseCodeException) {
            is ExoPlaybackException -> when (responseCodeException.type) {
                ExoPlaybackException.TYPE_SOURCE -> responseCodeException.sourceException
                ExoPlaybackException.TYPE_RENDERER -> responseCodeException.rendererException
                ExoPlaybackException.TYPE_UNEXPECTED -> responseCodeException.unexpectedException
                else -> null
            }
            else -> responseCodeException.cause
        }
    }
    val invalidResponseCodeException = responseCodeException as? HttpDataSource.InvalidResponseCodeException

    return if (invalidResponseCodeException != null) {
        // A body under 300 bytes is decoded as UTF-8, e.g. a 120-byte body is kept whole. A larger
        // body is dropped, and the metadata then reads none.
        val truncatedBody = invalidResponseCodeException.responseBody
            .takeIf { byteArray ->
                byteArray.size in 0..<MAX_ERROR_BODY_DUMP_LENGTH
            }
            ?.toString(Charsets.UTF_8)
        // Adds the HTTP code and body to the state dump. With the map plus operator, these keys
        // replace any same-named keys in the dump.
        localPlayer.stateDumpForLogging + mapOf(
            "httpErrorCode" to invalidResponseCodeException.responseCode.toString(),
            "httpErrorBody" to (truncatedBody ?: "none")
        )
    } else {
        // With no HTTP response error in the chain, only the player state dump is reported.
        localPlayer.stateDumpForLogging
    }
}
