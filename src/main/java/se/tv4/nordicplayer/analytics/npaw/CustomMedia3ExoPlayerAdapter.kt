/*
 * Keeps player errors rejected by ErrorFiltering out of NPAW reporting and logs them at debug
 * level through Timber instead. Every listener override and both fire methods check the filter
 * before delegating to the base adapter. The one-argument onPlayerError does its own reporting. It
 * wraps the transformed exception into a new PlaybackException and sends it through the overridden
 * fire methods, so the filter is applied a second time, to the wrapped exception.
 */
package se.tv4.nordicplayer.analytics.npaw

import android.content.Context
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.util.getDetailedErrorMessage
import timber.log.Timber

/**
 * NPAW Media3 adapter that drops errors rejected by [ErrorFiltering] and reports player errors
 * as NPAW custom errors built from the transformed exception.
 */
open class CustomMedia3ExoPlayerAdapter(
    private val localPlayer: LocalPlayer,
    private val errorFiltering: ErrorFiltering,
    context: Context?,
    exoPlayer: ExoPlayer?,
    private val transformException: (Exception) -> Exception,
): Media3ExoPlayerAdapter(
    context,
    exoPlayer
) {
    /**
     * Does not call super, so reporting happens only through the overridden fireError or
     * fireFatalError below.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (errorFiltering.shouldLogError(error)) {
            // The code, message and fatal flag come from the untransformed error together with the
            // local player.
            val customError = toNpawCustomError(error, localPlayer)
            val transformedException = transformException(error)
            // Keeps at most the first 100 characters of the detailed message, so a 250-character
            // detail is cut to 100. A null result appears as the text null in the message below.
            val formattedStackTrace = getDetailedErrorMessage(transformedException)?.take(MAX_ERROR_MESSAGE_LENGTH)
            // The wrapper keeps the original error code and holds the transformed exception as its
            // cause.
            val transformedPlaybackException = PlaybackException(
                "${transformedException.message} - $formattedStackTrace",
                transformedException,
                error.errorCode,
            )
            // This stack trace string includes the cause chain and is sent as the error metadata.
            val stackTrace = Log.getStackTraceString(transformedPlaybackException)
            if (customError.isFatal) {
                fireFatalError(customError.code, customError.message, stackTrace, transformedPlaybackException)
            } else {
                fireError(customError.code, customError.message, stackTrace, transformedPlaybackException)
            }
        } else {
            Timber.d(error, "Ignored NPAW adapter onPlayerError")
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        if (errorFiltering.shouldLogError(error)) {
            super.onPlayerError(eventTime, error)
        } else {
            Timber.d(error, "Ignored NPAW adapter onPlayerError")
        }
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
        // A null error is always forwarded, without filtering.
        if (error == null || errorFiltering.shouldLogError(error)) {
            super.onPlayerErrorChanged(error)
        } else {
            Timber.d(error, "Ignored NPAW adapter onPlayerErrorChanged")
        }
    }

    override fun onPlayerErrorChanged(eventTime: AnalyticsListener.EventTime, error: PlaybackException?) {
        if (error == null || errorFiltering.shouldLogError(error)) {
            super.onPlayerErrorChanged(eventTime, error)
        } else {
            Timber.d(error, "Ignored NPAW adapter onPlayerErrorChanged")
        }
    }

    override fun fireError(code: String?, msg: String?, errorMetadata: String?, exception: Exception?) {
        // A null exception bypasses the filter, so such calls always reach the base adapter.
        if (exception != null && !errorFiltering.shouldLogError(exception)) {
            Timber.d(exception, "Ignored NPAW fireError")
        } else {
            super.fireError(code, msg, errorMetadata, exception)
        }
    }

    override fun fireFatalError(code: String?, msg: String?, errorMetadata: String?, exception: Exception?) {
        if (exception != null && !errorFiltering.shouldLogError(exception)) {
            Timber.d(exception, "Ignored NPAW fireFatalError")
        } else {
            super.fireFatalError(code, msg, errorMetadata, exception)
        }
    }

    companion object {
        private const val MAX_ERROR_MESSAGE_LENGTH = 100
    }
}
