/*
 * Extends the NPAW Media3 ExoPlayer adapter so that each of its error entry points first passes
 * the error through ErrorFiltering. Each override either logs the rejected error at debug level
 * and drops it, or forwards the call unchanged to super. Both the explicit fireError and
 * fireFatalError calls and the player listener callbacks are filtered. An error rejected by
 * shouldLogError is therefore dropped whichever path reports it.
 */
package se.tv4.nordicplayer.analytics.youbora

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter
import se.tv4.nordicplayer.analytics.ErrorFiltering
import timber.log.Timber

open class FilteringMedia3ExoPlayerAdapter(
    private val errorFiltering: ErrorFiltering,
    context: Context?,
    player: ExoPlayer?
) : Media3ExoPlayerAdapter(context, player) {
    /**
     * A null exception skips the filter and is always forwarded, so errors carrying only a code
     * and a message still reach the base adapter.
     */
    override fun fireError(code: String?, msg: String?, errorMetadata: String?, exception: Exception?) {
        if (exception != null && !errorFiltering.shouldLogError(exception)) {
            Timber.d(exception, "Ignored Youbora fireError")
        } else {
            super.fireError(code, msg, errorMetadata, exception)
        }
    }

    override fun fireFatalError(code: String?, msg: String?, errorMetadata: String?, exception: Exception?) {
        if (exception != null && !errorFiltering.shouldLogError(exception)) {
            Timber.d(exception, "Ignored Youbora fireFatalError")
        } else {
            super.fireFatalError(code, msg, errorMetadata, exception)
        }
    }

    /**
     * Both onPlayerError overloads apply the same filter, so the error is filtered whichever of
     * the two the player calls.
     */
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        if (!errorFiltering.shouldLogError(error)) {
            Timber.d(error, "Ignored Youbora adapter onPlayerError")
        } else {
            super.onPlayerError(eventTime, error)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!errorFiltering.shouldLogError(error)) {
            Timber.d(error, "Ignored Youbora adapter onPlayerError")
        } else {
            super.onPlayerError(error)
        }
    }

    @Suppress("DEPRECATION")
    override fun onPlayerErrorChanged(eventTime: AnalyticsListener.EventTime, error: PlaybackException?) {
        // A null error means the player error was cleared. It is passed through without filtering
        // so the base adapter sees the change.
        if (error != null && !errorFiltering.shouldLogError(error)) {
            Timber.d(error, "Ignored Youbora adapter onPlayerErrorChanged")
        } else {
            super.onPlayerErrorChanged(eventTime, error)
        }
    }

    @Suppress("DEPRECATION")
    override fun onPlayerErrorChanged(error: PlaybackException?) {
        if (error != null && !errorFiltering.shouldLogError(error)) {
            Timber.d(error, "Ignored Youbora adapter onPlayerErrorChanged")
        } else {
            super.onPlayerErrorChanged(error)
        }
    }
}
