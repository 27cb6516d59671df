/*
 * Turns a playback failure into an NpawCustomError made of a colon-joined error code and a message
 * prefixed with the player's situation. The LocalPlayer overload reads ad, content, offline mode,
 * picture-in-picture and lifecycle state into a list of PlayerErrorState. The list overload then
 * searches the exception's cause chain in a fixed order: Play API or video-load failures, Velnodex
 * failures, aborted buffering, HTTP data-source failures, DRM session failures, Media3 playback
 * errors, and finally a generic fallback. The first match wins, so a cause that matches earlier
 * hides any later kind in the same chain. Only Velnodex and aborted-buffering errors are
 * non-fatal.
 */
package se.tv4.nordicplayer.analytics.npaw

import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.DrmSession
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.ads.velnodex.VelnodexInitException
import se.tv4.nordicplayer.ads.velnodex.VelnodexSessionException
import se.tv4.nordicplayer.ads.velnodex.VelnodexTrackingException
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.BufferingAbortedException
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.findCauseOfType
import se.tv4.nordicplayer.util.getHttpStatusCode
import se.tv4.nordicplayer.util.getHttpUri
import se.tv4.nordicplayer.util.isCodecError
import se.tv4.nordicplayer.util.isIoException
import se.tv4.nordicplayer.util.isTimeoutException
import se.tv4.nordicplayer.video.VideoLoadException

private const val CODE_BUFFERING_ABORTED = "buffering:aborted"
private const val CODE_DRM = "drm"
private const val CODE_FAILED = "failed"
private const val CODE_MANIFEST = "manifest"
private const val CODE_MEDIA = "media"
private const val CODE_NETWORK = "network"
private const val CODE_PLAY_API = "playback-api"
private const val CODE_SEGMENT = "segment"
private const val CODE_TIMEOUT = "timeout"
private const val CODE_UNKNOWN = "unknown"
private const val CODE_VELNODEX = "velnodex"

private const val MESSAGE_EMPTY = "message_empty"

private const val SEPARATOR = ":"

/**
 * Checked against the end of the URI path only, so a query string does not affect the match, and
 * the comparison is case-sensitive.
 */
private val SEGMENT_EXTENSIONS = listOf(".ts", ".mp4", ".webm", ".m4s", ".cmfv")

/**
 * Compared with Media3's PlaybackException.errorCode in getMedia3PlaybackError. A code in this
 * list adds the manifest part, and a code in the decoder list adds the segment part.
 */
private val MANIFEST_ERRORS = listOf(3001, 3002, 3003, 3004)
private val DECODER_ERRORS = listOf(4001, 4002, 4003, 4004, 4005, 4006)

internal fun toNpawCustomError(exception: Exception, player: LocalPlayer): NpawCustomError {
    val isAd = player.internalAdState.value.ongoingAdOrNull() != null
    val isShowingContent = player.video.value != null

    // An ongoing ad takes precedence over loaded content, so when both are present only AD is
    // reported.
    val streamState = when {
        isAd -> PlayerErrorState.AD
        isShowingContent -> PlayerErrorState.CONTENT
        else -> null
    }
    // The offline state is independent of the stream state and can appear alongside it.
    val downloadState = if (player.playerInit.clientConfig.playerMode == PlayerMode.OFFLINE) {
        PlayerErrorState.OFFLINE
    } else {
        null
    }
    val isPip = player.isPip.value
    val isStarted = player.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    // Picture-in-picture takes precedence over being below STARTED, so a backgrounded PiP player
    // reports only PIP.
    val lifecycleState = when {
        isPip -> PlayerErrorState.PIP
        !isStarted -> PlayerErrorState.BACKGROUND
        else -> null
    }

    // The list order (stream, download, lifecycle) becomes the order of the prefixes in the
    // message.
    return toNpawCustomError(
        exception,
        listOfNotNull(streamState, downloadState, lifecycleState),
    )
}

internal fun toNpawCustomError(exception: Exception, states: List<PlayerErrorState>): NpawCustomError {
    // A VideoLoadException with no PlayApiException in its chain is wrapped in one using its
    // category, so it takes the Play API path. getPlayApiErrorCode then finds it again as the
    // wrapper's cause.
    val playApiException = exception.findCauseOfType<PlayApiException>()
        ?: exception.findCauseOfType<VideoLoadException>()?.let { videoLoadException ->
            PlayApiException(videoLoadException.details.category, videoLoadException)
        }

    if (playApiException != null) {
        return getPlayApiError(playApiException, states)
    }

    // Init, session and tracking exceptions are tried in that order, and the first formattedCode
    // found is used.
    val velnodexCode = exception.findCauseOfType<VelnodexInitException>()?.formattedCode
        ?: exception.findCauseOfType<VelnodexSessionException>()?.formattedCode
        ?: exception.findCauseOfType<VelnodexTrackingException>()?.formattedCode

    if (velnodexCode != null) {
        return getVelnodexError(velnodexCode, states)
    }

    if (exception.findCauseOfType<BufferingAbortedException>() != null) {
        // The code is always "buffering:aborted", with an empty message and no states.
        return NpawCustomError(CODE_BUFFERING_ABORTED, "", false)
    }

    // This check runs before the DRM check, so a DRM request that fails over HTTP is handled here
    // and tagged with the drm group.
    val httpRequestException = exception.findCauseOfType<HttpDataSource.HttpDataSourceException>()

    if (httpRequestException != null) {
        return getHttpRequestError(httpRequestException, exception, states)
    }

    val drmException = exception.findCauseOfType<DrmSession.DrmSessionException>()

    if (drmException != null) {
        return getNonNetworkDrmError(exception, states)
    }

    val media3PlaybackException = exception.findCauseOfType<PlaybackException>()

    if (media3PlaybackException != null) {
        return getMedia3PlaybackError(media3PlaybackException, states)
    }

    // Fallback. Only the direct cause is tested for IO. For example, an IO cause with a state
    // PlaybackException code "X" gives "network:X", and no IO cause and no such exception gives
    // "unknown".
    val errorCategory = exception.findCauseOfType<se.tv4.nordicplayer.state.PlaybackException>()?.code
    val causeException = exception.cause as? Exception
    val errorCodeParts = listOfNotNull(
        if (causeException != null && causeException.isIoException()) CODE_NETWORK else CODE_UNKNOWN,
        errorCategory,
    )

    return NpawCustomError(
        code = errorCodeParts.joinToString(separator = SEPARATOR),
        message = getFullMessage("", states),
        isFatal = true,
    )
}

private fun getMedia3PlaybackError(
    playbackException: PlaybackException,
    states: List<PlayerErrorState>,
): NpawCustomError {
    val errorCode = when {
        // The manifest list is checked first, so a code in it never becomes segment, even if
        // isCodecError is also true.
        playbackException.errorCode in MANIFEST_ERRORS -> CODE_MANIFEST
        playbackException.errorCode in DECODER_ERRORS || playbackException.isCodecError() ->
            CODE_SEGMENT

        else -> null
    }

    val causeException = playbackException.cause as? Exception
    // For example, errorCode 3001 with an IO cause gives "network:manifest:<errorCodeName>". A
    // code in neither list without a codec error gives "media:<errorCodeName>".
    val errorCodeParts = listOfNotNull(
        if (causeException != null && causeException.isIoException()) CODE_NETWORK else CODE_MEDIA,
        errorCode,
        playbackException.errorCodeName,
    )

    return NpawCustomError(
        code = errorCodeParts.joinToString(separator = SEPARATOR),
        message = getFullMessage("", states),
        isFatal = true,
    )
}

private fun getPlayApiError(
    exception: PlayApiException,
    states: List<PlayerErrorState>,
): NpawCustomError {
    // The suffix comes from the details' error code, then the HTTP status, then "timeout" or
    // "failed", e.g. "playback-api:timeout".
    val code = "$CODE_PLAY_API$SEPARATOR${getPlayApiErrorCode(exception)}"
    val message = getPlayApiErrorMessage(exception)

    return NpawCustomError(
        code = code,
        message = getFullMessage(message, states),
        isFatal = true,
    )
}

/**
 * Ad-tracking failures are reported as non-fatal.
 */
private fun getVelnodexError(formattedCode: String, states: List<PlayerErrorState>): NpawCustomError {
    val code = "$CODE_VELNODEX$SEPARATOR${formattedCode}"

    return NpawCustomError(
        code = code,
        message = getFullMessage("", states),
        isFatal = false,
    )
}

private fun getHttpRequestError(
    httpDataSourceException: HttpDataSource.HttpDataSourceException,
    baseException: Exception,
    states: List<PlayerErrorState>,
): NpawCustomError {
    // Requests without a recognised streaming content type may be segments; anything else is a manifest
    val errorApplicationCode = when (httpDataSourceException.getHttpUri()?.let { Util.inferContentType(it) }) {
        // A URI whose content type is not a recognised streaming format counts as a segment only
        // if its path ends with a listed extension. Otherwise the empty string is kept by
        // listOfNotNull, giving an empty part such as "media::404".
        C.CONTENT_TYPE_OTHER -> {
            if (httpDataSourceException.getHttpUri()?.isSegment() == true) {
                CODE_SEGMENT
            } else {
                ""
            }
        }
        // With no URI, the application part is left out entirely.
        null -> null
        else -> CODE_MANIFEST
    }
    val networkCode = httpDataSourceException.getNetworkExceptionErrorCode()
    // DRM takes precedence over IO. For example, a 404 on an .m4s file with an IO cause gives
    // "network:segment:404".
    val errorGroupCode = when {
        baseException.findCauseOfType<DrmSession.DrmSessionException>() != null -> CODE_DRM
        (baseException.cause as? Exception)?.isIoException() == true -> CODE_NETWORK
        else -> CODE_MEDIA
    }
    val errorCodeParts = listOfNotNull(errorGroupCode, errorApplicationCode, networkCode)
    // The Media3 errorCodeName, when present, becomes the last part of the message.
    val errorDetails = baseException.findCauseOfType<PlaybackException>()?.errorCodeName ?: ""

    return NpawCustomError(
        code = errorCodeParts.joinToString(separator = SEPARATOR),
        message = getFullMessage(errorDetails, states),
        isFatal = true,
    )
}

/**
 * Reached only when no HTTP data-source exception is in the chain, and the code is always
 * "drm:failed".
 */
private fun getNonNetworkDrmError(
    baseException: Exception,
    states: List<PlayerErrorState>,
): NpawCustomError {
    val errorDetails = baseException.findCauseOfType<PlaybackException>()?.errorCodeName ?: ""

    return NpawCustomError(
        code = "$CODE_DRM$SEPARATOR$CODE_FAILED",
        message = getFullMessage(errorDetails, states),
        isFatal = true,
    )
}

/**
 * Server-provided details from a VideoLoadException are preferred, then those from an
 * UnauthorizedException, then whatever the network layer reports.
 */
private fun getPlayApiErrorCode(exception: PlayApiException): String {
    return exception.findCauseOfType<VideoLoadException>()?.details?.errorCode
        ?: exception.findCauseOfType<UnauthorizedException>()?.details?.errorCode
        ?: exception.getNetworkExceptionErrorCode()
}

private fun getPlayApiErrorMessage(exception: PlayApiException): String {
    return exception.findCauseOfType<VideoLoadException>()?.details?.message
        ?: exception.findCauseOfType<UnauthorizedException>()?.details?.message
        ?: exception.category.asErrorMessage()
}

/**
 * For example, status 503 gives "503"; with no status, a timeout gives "timeout" and anything else
 * gives "failed".
 */
private fun Exception.getNetworkExceptionErrorCode(): String {
    return getHttpStatusCode()?.toString() ?: if (isTimeoutException()) CODE_TIMEOUT else CODE_FAILED
}

/**
 * The when has no else branch, so adding an ErrorCategory value will not compile until it is
 * mapped here.
 */
private fun ErrorCategory.asErrorMessage() = when (this) {
    ErrorCategory.INTEGRATION_ERROR -> "integration_error"
    ErrorCategory.FATAL_ERROR -> "fatal_error"
    ErrorCategory.NETWORK_TIMEOUT -> "network_timeout"
    ErrorCategory.PROXY_BLOCKED -> "proxy_blocked"
    ErrorCategory.INVALID_GEO_LOCATION -> "invalid_geo_location"
    ErrorCategory.STREAM_LIMIT -> "stream_limit"
    ErrorCategory.STREAM_NOT_STARTED -> "stream_not_started"
    ErrorCategory.SILENT_ERROR -> "silent_error"
}

private fun getFullMessage(message: String, states: List<PlayerErrorState>): String {
    // The message is always appended last, even when empty. For example, two states with an empty
    // message give "<a>:<b>:", and no states with an empty message give "".
    return ((states.map { it.message }) + message).joinToString(separator = SEPARATOR)
}

/**
 * A URI with no path is never treated as a segment.
 */
private fun Uri.isSegment() = SEGMENT_EXTENSIONS.any { extension ->
    path?.endsWith(extension) ?: false
}
