/*
 * Rewrites playback exceptions into ones whose message carries the HTTP status, body and URI, for
 * reporting to NPAW. The function walks the cause chain and steps into ExoPlaybackException's
 * typed inner exception. It uses that walk to reuse an existing InvalidResponseCodeException, or
 * to find an IOException to keep as the cause.
 */
@file:JvmName("NpawApiImplKt")

package se.tv4.nordicplayer.analytics.npaw

import android.net.Uri

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoPlaybackException

import java.io.IOException

import se.tv4.nordicplayer.util.getHttpErrorBody
import se.tv4.nordicplayer.util.getHttpStatusCode
import se.tv4.nordicplayer.util.getHttpUri

/**
 * With a status code, it returns a new InvalidResponseCodeException whose message reads like "HTTP
 * 404: body (uri)". With only a URI, it wraps the exception in an IOException, and otherwise it
 * returns the exception unchanged.
 */
internal fun transformHttpException(exception: Exception): Exception {
    val statusCode = exception.getHttpStatusCode()
    val errorBody = exception.getHttpErrorBody()
    val fullUri = exception.getHttpUri()

    if (statusCode != null) {
        val errorMessage = "HTTP $statusCode: $errorBody ($fullUri)"

        // Look for an InvalidResponseCodeException in the cause chain
        var throwable: Throwable? = exception
        // ExoPlaybackException is unwrapped through the accessor that matches its type, and any
        // other type ends the walk with null.
        while (throwable != null && throwable !is InvalidResponseCodeException) {
            throwable = when (throwable) {
                is ExoPlaybackException -> when (throwable.type) {
                    ExoPlaybackException.TYPE_SOURCE -> throwable.sourceException
                    ExoPlaybackException.TYPE_RENDERER -> throwable.rendererException
                    ExoPlaybackException.TYPE_UNEXPECTED -> throwable.unexpectedException
                    else -> null
                }

                else -> throwable.cause
            }
        }

        val invalidResponseCodeException = throwable as? InvalidResponseCodeException
        // When no InvalidResponseCodeException is found, it keeps the nearest IOException as the
        // cause, uses empty headers, and uses a placeholder DataSpec when the URI is unknown.
        return if (invalidResponseCodeException == null) {
            var cause: Throwable? = exception
            while (cause != null && cause !is IOException) {
                cause = when (cause) {
                    is ExoPlaybackException -> when (cause.type) {
                        ExoPlaybackException.TYPE_SOURCE -> cause.sourceException
                        ExoPlaybackException.TYPE_RENDERER -> cause.rendererException
                        ExoPlaybackException.TYPE_UNEXPECTED -> cause.unexpectedException
                        else -> null
                    }

                    else -> cause.cause
                }
            }
            InvalidResponseCodeException(
                statusCode,
                errorMessage,
                cause as? IOException,
                emptyMap(),
                DataSpec(fullUri ?: Uri.parse("https://dataspect.empty.invalid")),
                errorMessage.toByteArray(),
            )
        } else {
            // The response code, headers and DataSpec of the found exception are kept, and only
            // the message and body bytes are replaced.
            InvalidResponseCodeException(
                invalidResponseCodeException.responseCode,
                errorMessage,
                invalidResponseCodeException.cause as? IOException,
                invalidResponseCodeException.headerFields,
                invalidResponseCodeException.dataSpec,
                errorMessage.toByteArray(),
            )
        }
    } else if (fullUri != null) {
        // The status code is unknown but the URI is known, so the exception is wrapped with the
        // URL in its message.
        return IOException("Error requesting URL: $fullUri", exception)
    }
    return exception
}
