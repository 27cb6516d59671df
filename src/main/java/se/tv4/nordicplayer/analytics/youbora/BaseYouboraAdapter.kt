/*
 * Reports fatal playback errors to Youbora through the video adapter's player adapter, but only
 * after ErrorFiltering approves them. It also tears down the video and ad adapters together. When
 * the error has an HTTP status code, the exception passed to Youbora is an
 * InvalidResponseCodeException whose message holds the status and the response body. That
 * exception is either copied from one found in the cause chain or built from the status, URI and
 * body. Subclasses supply only the ad-event handling.
 */
package se.tv4.nordicplayer.analytics.youbora

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoPlaybackException
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.base.BaseAdapter
import com.npaw.ima.ImaAdapter
import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.getHttpErrorBody
import se.tv4.nordicplayer.util.getHttpStatusCode
import se.tv4.nordicplayer.util.getHttpUri
import timber.log.Timber
import java.io.IOException

abstract class BaseYouboraAdapter(
    private val videoAdapter: VideoAdapter,
    private val adsAdapter: ImaAdapter,
    private val errorFiltering: ErrorFiltering
) : YouboraAdapter {
    override fun onFatalError(playbackException: PlaybackException) {
        // An error rejected by the filter is logged at debug level and never reaches Youbora.
        if (!errorFiltering.shouldLogError(playbackException)) {
            Timber.d(playbackException, "Skipping Youbora error tracking for error")
            return
        }

        val httpStatusCode = playbackException.getHttpStatusCode()
        val httpErrorBody = playbackException.getHttpErrorBody()

        val modifiedException = if (httpStatusCode != null) {
            val cause: Throwable? = playbackException

            // Walks the cause chain starting from the error itself. An ExoPlaybackException steps
            // into its source, renderer or unexpected exception according to its type, and a
            // remote or unknown type ends the walk. Any other throwable steps to its cause.
            val invalidResponseCodeException = generateSequence(cause) { currentCause ->
                when (currentCause) {
                    is ExoPlaybackException -> {
                        val newCause = when (currentCause.type) {
                            ExoPlaybackException.TYPE_SOURCE -> currentCause.sourceException
                            ExoPlaybackException.TYPE_RENDERER -> currentCause.rendererException
                            ExoPlaybackException.TYPE_UNEXPECTED -> currentCause.unexpectedException
                            ExoPlaybackException.TYPE_REMOTE -> null
                            else -> null
                        }

                        newCause
                    }

                    else -> currentCause.cause
                }
            }.firstOrNull { it is InvalidResponseCodeException } as InvalidResponseCodeException?

            if (invalidResponseCodeException != null) {
                // The copy keeps the found exception's own response code, headers, data spec and
                // body, but uses the HTTP message instead of the original. Its cause is kept only
                // if it is an IOException.
                InvalidResponseCodeException(
                    invalidResponseCodeException.responseCode,
                    "HTTP $httpStatusCode: $httpErrorBody",
                    invalidResponseCodeException.cause as? IOException,
                    invalidResponseCodeException.headerFields,
                    invalidResponseCodeException.dataSpec,
                    invalidResponseCodeException.responseBody,
                )
            } else {
                // When the chain has no such exception, the same walk looks for the first
                // IOException to use as the cause, and it may find none.
                val ioCause = generateSequence(playbackException as Throwable?) { currentCause ->
                    when (currentCause) {
                        is ExoPlaybackException -> when (currentCause.type) {
                            ExoPlaybackException.TYPE_SOURCE -> currentCause.sourceException
                            ExoPlaybackException.TYPE_RENDERER -> currentCause.rendererException
                            ExoPlaybackException.TYPE_UNEXPECTED -> currentCause.unexpectedException
                            ExoPlaybackException.TYPE_REMOTE -> null
                            else -> null
                        }

                        else -> currentCause.cause
                    }
                }.firstOrNull { it is IOException }

                // The exception is built from the error's status, with no headers. Its data spec
                // uses the error's HTTP URI, or a fixed fallback URI when there is none. Its body
                // is the error body's bytes, or an empty array.
                InvalidResponseCodeException(
                    httpStatusCode,
                    "HTTP $httpStatusCode: $httpErrorBody",
                    ioCause as IOException?,
                    emptyMap(),
                    DataSpec(playbackException.getHttpUri() ?: Uri.parse("https://dataspect.empty.invalid")),
                    httpErrorBody?.toByteArray() ?: byteArrayOf(),
                )
            }
        } else {
            playbackException
        }

        // For example, code "E1" with status 404 is reported as "E1_404".
        val code =
            if (httpStatusCode != null) "${playbackException.code}_${httpStatusCode}" else playbackException.code
        // The message gains " - <body>" only when an error body exists.
        val message =
            if (httpErrorBody != null) "${playbackException.message} - $httpErrorBody" else playbackException.message
        Timber.d(playbackException, "Report Fatal Error to Youbora")
        (videoAdapter.playerAdapter as BaseAdapter).fireFatalError(code, message, exception = modifiedException)
    }

    override fun destroy() {
        videoAdapter.destroy()
        adsAdapter.dispose()
    }
}
