/*
 * Sends player errors to an NPAW video adapter after checking them against ErrorFiltering. Fatal
 * errors become fatal-error events. Recoverable errors become either plain errors or custom
 * events, depending on reportAsNonFatalError. The custom code and message come from
 * toNpawCustomError on the original exception. The exception and stack-trace metadata sent come
 * from its transformHttpException rewrite. destroy releases the video adapter, the optional ad
 * adapter and the player adapter's listeners.
 */
package se.tv4.nordicplayer.analytics.npaw

import android.util.Log

import androidx.media3.common.util.UnstableApi

import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.ads.AdAdapter

import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException

import timber.log.Timber

@UnstableApi
internal abstract class NpawBaseAdapter(
    private val localPlayer: LocalPlayer,
    private val videoAdapter: VideoAdapter,
    private val adsAdapter: AdAdapter<*>?,
    private val errorFiltering: ErrorFiltering,
    private val playerAdapter: CustomMedia3ExoPlayerAdapter,
) : NpawAdapter {

    override fun onFatalError(playbackException: PlaybackException, noVideoStreamAvailable: Boolean) {
        // Errors rejected by the filter are only logged locally.
        if (errorFiltering.shouldLogError(playbackException)) {
            val transformedException = transformHttpException(playbackException)

            val customError = toNpawCustomError(playbackException, localPlayer)

            Timber.d(playbackException, "Report Fatal Error to NPAW")
            videoAdapter.playerAdapter.fireFatalError(
                code = customError.code,
                msg = customError.message,
                errorMetadata = Log.getStackTraceString(transformedException),
                exception = transformedException,
            )
        } else {
            Timber.d(playbackException, "Skipping NPAW error tracking for error")
        }
    }

    override fun onRecoverableError(playbackException: PlaybackException) {
        if (errorFiltering.shouldLogError(playbackException)) {
            val customError = toNpawCustomError(playbackException, localPlayer)
            // Errors flagged with reportAsNonFatalError are sent through fireError, and all others
            // become custom events.
            if (playbackException.reportAsNonFatalError) {
                val transformedException = transformHttpException(playbackException)

                videoAdapter.playerAdapter.fireError(
                    code = customError.code,
                    msg = customError.message,
                    errorMetadata = Log.getStackTraceString(transformedException),
                    exception = transformedException,
                )
            } else {
                // Ad related error codes are reported as ad errors
                val event = when (playbackException.code) {
                    "PA1001",
                    "A1001",
                    "A1002",
                    -> NpawCustomEventName.AD_ERROR

                    else -> NpawCustomEventName.NON_FATAL_ERROR
                }
                Timber.d(playbackException, "Report Non-Fatal Error to NPAW")
                onCustomEvent(
                    NpawCustomEvent(
                        eventName = event,
                        extraParameter = "${customError.code}:${customError.message}",
                    ),
                )
            }
        } else {
            Timber.d(playbackException, "Skipping NPAW error tracking for error")
        }
    }

    override fun destroy() {
        // Releases the video adapter, then the ad adapter if one is present, then the listeners of
        // the player adapter.
        videoAdapter.destroy()
        adsAdapter?.dispose()
        playerAdapter.unregisterListeners()
    }
}
