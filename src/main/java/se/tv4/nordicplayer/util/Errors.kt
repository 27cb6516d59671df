/*
 * Extension helpers that classify a failure by walking it and its cause chain, outermost first,
 * through the causes sequence. HTTP details come from the first media3
 * InvalidResponseCodeException or Retrofit HttpException in the chain that yields a value. The
 * status checks compare that one code, so a deeper HTTP error behind an outer one is not
 * consulted.
 */
package se.tv4.nordicplayer.util

import android.media.MediaCodec
import android.net.Uri
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import retrofit2.HttpException
import se.tv4.nordicplayer.state.UnauthorizedException

private const val HTTP_UNAUTHORIZED = 401
private const val HTTP_FORBIDDEN = 403
private const val HTTP_NOT_FOUND = 404

/** The exception and its causes, outermost first. */
private val Throwable.causes: Sequence<Throwable>
    get() = generateSequence(this) { it.cause }

/** The HTTP status of the first response-code error (media3 data source or Retrofit) among the causes. */
fun Throwable.getHttpStatusCode(): Int? = causes.firstNotNullOfOrNull {
    when (it) {
        is HttpDataSource.InvalidResponseCodeException -> it.responseCode
        is HttpException -> it.code()
        else -> null
    }
}

/**
 * The media3 response bytes are decoded as UTF-8, and the Retrofit error body is read as a string.
 * A Retrofit error without a body lets the search go on to deeper causes.
 */
fun Throwable.getHttpErrorBody(): String? = causes.firstNotNullOfOrNull {
    when (it) {
        is HttpDataSource.InvalidResponseCodeException -> it.responseBody.toString(Charsets.UTF_8)
        is HttpException -> it.response()?.errorBody()?.string()
        else -> null
    }
}

/**
 * Retrofit's OkHttp request URL is turned into an Android Uri by parsing its string form.
 */
fun Throwable.getHttpUri(): Uri? = causes.firstNotNullOfOrNull {
    when (it) {
        is HttpDataSource.InvalidResponseCodeException -> it.dataSpec.uri
        is HttpException -> it.response()?.raw()?.request?.url?.let { url -> Uri.parse(url.toString()) }
        else -> null
    }
}

fun Int.isUnauthorizedHttpStatus(): Boolean = this == HTTP_UNAUTHORIZED

/**
 * True for an UnauthorizedException anywhere in the chain or a 401 from the first HTTP error; a
 * 403 counts only for isHttpForbiddenException.
 */
fun Throwable.isUnauthorizedException(): Boolean =
    causes.any { it is UnauthorizedException } || getHttpStatusCode()?.isUnauthorizedHttpStatus() == true

fun Throwable.isHttpForbiddenException(): Boolean = getHttpStatusCode() == HTTP_FORBIDDEN

/**
 * Any IOException in the chain counts, and media3's HTTP data source errors are IOExceptions, so
 * HTTP failures match here too.
 */
fun Throwable.isIoException(): Boolean = causes.any { it is IOException }

/** A decoder that failed to start or failed while decoding. */
fun Throwable.isCodecError(): Boolean = causes.any {
    it is MediaCodec.CodecException ||
        it is MediaCodecRenderer.DecoderInitializationException ||
        it is MediaCodecDecoderException
}

/** The first of the exception and its causes that is a [T]. */
inline fun <reified T : Throwable> Throwable.findCauseOfType(): T? =
    generateSequence(this) { it.cause }.filterIsInstance<T>().firstOrNull()

/**
 * Both a socket read timeout and a java.util.concurrent TimeoutException count.
 */
fun Throwable.isTimeoutException(): Boolean = causes.any { it is SocketTimeoutException || it is TimeoutException }

fun Throwable.isNotFoundException(): Boolean = getHttpStatusCode() == HTTP_NOT_FOUND

/** The exception and each cause as "Type: message", outermost first. */
fun getDetailedErrorMessage(exception: Throwable): String? =
    exception.causes.joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }

fun Throwable.isUnsupportedDrmException(): Boolean = causes.any { it is UnsupportedDrmException }
