/*
 * Turns a playback failure into what the player shows: a countdown until a stream starts, a
 * stream-limit dialog, or a general error dialog with retry and exit buttons. PlaybackErrorDisplay
 * reads the details of a VideoLoadException found among the exception's causes to pick one of the
 * two special screens, and otherwise falls back to PlaybackErrorDialog. That dialog gets its title
 * and message resource ids from getErrorTitleAndMessageId. It checks the causes in a fixed
 * priority order and hands load, ExoPlayer and DRM cases to private helpers. ErrorDialog draws the
 * result in a dark Material theme and links D-pad focus between its two buttons.
 */
package se.tv4.nordicplayer.ui

import android.media.MediaCodec
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSession
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.findCauseOfType
import se.tv4.nordicplayer.util.isIoException
import se.tv4.nordicplayer.util.isUnsupportedDrmException
import se.tv4.nordicplayer.video.ErrorType
import se.tv4.nordicplayer.video.VideoLoadException

@Composable
fun PlaybackErrorDisplay(
    exception: PlaybackException,
    uiType: UiType,
    fontFamily: FontFamily = FontFamily.SansSerif,
    hash: BlurHash? = null,
    retry: () -> Unit,
    dismiss: () -> Unit,
    toStartPage: () -> Unit,
    login: () -> Unit,
    logout: () -> Unit,
) {
    // errorDetails is null both when no VideoLoadException cause is found and when that exception
    // carries no details, and either case goes straight to the general dialog.
    val errorDetails =
        exception.findCauseOfType<VideoLoadException>()
            ?.details
    
    if (errorDetails != null) {
        // This when has no else branch, so details that match neither case fall through to the
        // general dialog below.
        when {
            errorDetails.category == ErrorCategory.STREAM_NOT_STARTED && 
            errorDetails.countdown != null -> {
                // The !! on countdown relies on the null check in this branch's condition, and a
                // missing title is shown as an empty string.
                StreamStartCountdown(
                    title = errorDetails.title ?: "",
                    badge = errorDetails.labelText,
                    countdownSeconds = errorDetails.countdown!!,
                    blurHashString = errorDetails.backgroundImageBlurHash,
                    imageUrl = errorDetails.backgroundImageUrl,
                    dominantColor = errorDetails.color,
                    blurHash = hash,
                    completed = retry,
                    closePlayer = dismiss,
                    modifier = Modifier.fillMaxSize(),
                    family = fontFamily,
                    uiType = uiType,
                )
                // Returning here keeps the general error dialog from also being composed on top of
                // the countdown.
                return
            }

            // A stream-limit error with an empty list of streaming locations does not get this
            // dialog and falls through to the general one.
            errorDetails.errorType == ErrorType.STREAM_LIMIT_REACHED &&
            errorDetails.streamingLocations.isNotEmpty() -> {
                StreamLimitExceededDialog(
                    uiType = uiType,
                    fontFamily = fontFamily,
                    streamingLocations = errorDetails.streamingLocations,
                    dismiss = dismiss,
                    toStartPage = toStartPage,
                    login = login,
                    logout = logout,
                )
                // As above, this return stops PlaybackErrorDialog from being composed as well.
                return
            }
        }
    }
    
    PlaybackErrorDialog(exception, uiType, fontFamily, cancel = dismiss, retry = retry)
}

@Composable
fun PlaybackErrorDialog(
    exception: PlaybackException,
    uiType: UiType,
    fontFamily: FontFamily,
    cancel: () -> Unit,
    retry: () -> Unit,
    ) {
    // A null titleId means the dialog is drawn without a title slot.
    val (titleId, messageId) = getErrorTitleAndMessageId(exception)
    val buttonTextId = R.string.error_message__button
    ErrorDialog(uiType, fontFamily, titleId, messageId, buttonTextId, cancel, retry)
}

@Composable
fun ErrorDialog(
    uiType: UiType,
    fontFamily: FontFamily,
    titleId: Int?,
    messageId: Int,
    buttonTextId: Int,
    cancel: () -> Unit,
    proceed: () -> Unit,
) {
    // Both focus requesters are remembered so that the focusProperties of each button keep
    // pointing at the same requesters across recompositions.
    val (cancelRef, proceedRef) = remember { FocusRequester.createRefs() }
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = playerTypography(fontFamily)
    ) {
        AlertDialog(
            onDismissRequest = cancel,
            confirmButton = {
                val requested = remember { mutableStateOf(false) }
                FocusableFilledTextButton(
                    onClick = proceed,
                    modifier = Modifier
                        .focusRequester(proceedRef)
                        .focusProperties {
                            // From the confirm button, only left moves to the exit button, and the
                            // other directions point back at the button itself, so D-pad focus
                            // stays on the two buttons.
                            left = cancelRef
                            right = proceedRef
                            up = proceedRef
                            down = proceedRef
                        }
                ) {
                    Text(stringResource(buttonTextId), style = MaterialTheme.typography.labelLarge)
                }
                // On TV, move focus to the confirm button once
                if (uiType == UiType.TV && !requested.value) {
                    // SideEffect runs after a successful composition. Setting requested first
                    // means later recompositions skip this block, so focus is requested only once
                    // per dialog.
                    SideEffect {
                        requested.value = true
                        proceedRef.requestFocus()
                    }
                }
            },
            dismissButton = {
                FocusableFilledTextButton(
                    onClick = cancel,
                    modifier = Modifier
                        .focusRequester(cancelRef)
                        .focusProperties {
                            // This mirrors the confirm button: only right leaves the exit button,
                            // toward confirm.
                            left = cancelRef
                            right = proceedRef
                            up = cancelRef
                            down = cancelRef
                        },
                ) {
                    Text(stringResource(R.string.error_message__exit), style = MaterialTheme.typography.labelLarge)
                }
            },
            title = if (titleId == null) {
                // Passing null instead of an empty composable lets AlertDialog leave out the title
                // area entirely.
                null
            } else {
                { Text(text = stringResource(titleId), style = MaterialTheme.typography.titleLarge) }
            },
            text = { Text(text = stringResource(messageId), style = MaterialTheme.typography.bodyLarge) },
        )
    }
}

/**
 * The branches are tried in order, so the first match wins. For example, a chain holding both a
 * VideoLoadException with an errorType and an IO cause gets load-error strings, because that check
 * comes before isIoException.
 */
fun getErrorTitleAndMessageId(
    exception: PlaybackException,
): Pair<Int?, Int> {
    val playbackException = exception.findCauseOfType<PlaybackException>()
    val loadException = exception.findCauseOfType<VideoLoadException>()
    val loadExceptionType = loadException?.details?.errorType
    val exoPlayerException = exception.findCauseOfType<ExoPlaybackException>()
    val unauthorizedException = exception.findCauseOfType<UnauthorizedException>()
    return when {
        // This code gets the same blocked-proxy strings as ASSET_PLAYBACK_PROXY_BLOCKED does in
        // getLoadErrorTitleAndMessageId.
        playbackException?.code == "P1004" -> {
            R.string.player__error_message__blocked_proxy_headline to R.string.player__error_message__blocked_proxy_description
        }
        // Any non-null error type goes to the load helper, which supplies its own general
        // fallback, so later checks never see such exceptions.
        loadExceptionType != null -> {
            getLoadErrorTitleAndMessageId(loadExceptionType)
        }
        exception.isIoException() -> {
            null to R.string.error_message__no_network_description
        }
        exoPlayerException != null -> {
            getExoPlayerExceptionTitleAndMessageId(exoPlayerException)
        }
        unauthorizedException != null -> {
            // An unauthorized cause is reached only if none of the load, IO or ExoPlayer checks
            // matched.
            null to R.string.error_message__not_authenticated
        }
        else -> R.string.error_message__problem_general to R.string.error_message__feedback_error
    }
}

/**
 * ASSET_NOT_FOUND and ASSET_EXPIRED share one message with no title, and every type not listed
 * here gets the general problem and feedback strings.
 */
private fun getLoadErrorTitleAndMessageId(
    loadExceptionType: ErrorType
): Pair<Int?, Int> {
    return when (loadExceptionType) {
        ErrorType.ASSET_NOT_FOUND -> null to R.string.error_message__loading_failure__content
        ErrorType.MISSING_SUBSCRIPTION -> R.string.error_subscription_title to R.string.error_subscription
        ErrorType.ASSET_EXPIRED -> null to R.string.error_message__loading_failure__content
        ErrorType.ASSET_PLAYBACK_PROXY_BLOCKED -> R.string.player__error_message__blocked_proxy_headline to R.string.player__error_message__blocked_proxy_description
        else -> R.string.error_message__problem_general to R.string.error_message__feedback_error
    }
}

/**
 * Each branch reads only the accessor that matches its own type, since Media3's sourceException
 * and rendererException throw when the exception's type differs.
 */
private fun getExoPlayerExceptionTitleAndMessageId(exoPlaybackException: ExoPlaybackException) =
    when (exoPlaybackException.type) {
        ExoPlaybackException.TYPE_SOURCE -> {
            // A source error that is not a DRM session failure is shown as a network problem.
            getDrmErrorTitleAndMessageId(exoPlaybackException.sourceException)
                ?: (null to R.string.error_message__no_network_description)
        }
        ExoPlaybackException.TYPE_RENDERER -> {
            // When the renderer error is not a DRM session failure, a MediaCodec crypto error
            // among its causes still selects a DRM-related title.
            getDrmErrorTitleAndMessageId(exoPlaybackException.rendererException)
                ?: run {
                    val cryptoException = exoPlaybackException.rendererException
                        .findCauseOfType<MediaCodec.CryptoException>()
                    when {
                        // Insufficient output protection gets the HDMI title, while any other
                        // crypto error code gets the general DRM title.
                        cryptoException != null && cryptoException.errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION -> {
                            R.string.error_playback_hdmi to R.string.error_message__problem_general
                        }
                        cryptoException != null -> {
                            R.string.error_playback_drm to R.string.error_message__problem_general
                        }
                        else -> R.string.error_message__feedback_error to R.string.error_message__problem_general
                    }
                }
        }
        else -> R.string.error_message__feedback_error to R.string.error_message__problem_general
    }

/**
 * This returns null for anything that is not a DrmSessionException, which lets callers apply their
 * own fallback with the Elvis operator. Inside run, isUnsupportedDrmException is called on the
 * cast session exception.
 */
private fun getDrmErrorTitleAndMessageId(exception: Exception): Pair<Int?, Int>? {
    return (exception as? DrmSession.DrmSessionException)?.run {
        // An unsupported DRM scheme gets a device-not-supported message with no title, and other
        // DRM session failures get the DRM title.
        if (isUnsupportedDrmException()) {
            null to R.string.player__error_message__device_not_supported
        } else {
            R.string.error_playback_drm to R.string.error_message__problem_general
        }
    }
}
