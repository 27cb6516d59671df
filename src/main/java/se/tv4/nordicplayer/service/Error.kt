/*
 * Turns a failed play-API HTTP response into a PlayApiException that carries an ErrorCategory.
 * getPlayApiException reads the error body with Gson into VideoLoadErrorData. It falls back to
 * NETWORK_TIMEOUT when there is no body, and to an unauthorized or fatal exception when the body
 * cannot be parsed. A parsed body's error code is first mapped to an ErrorType, and the body can
 * become an UnauthorizedException only when no type matches. Otherwise the body, asset id and
 * request URL go into VideoLoadErrorDetails, whose category also becomes the outer exception's
 * category.
 */
package se.tv4.nordicplayer.service

import com.google.gson.Gson

import retrofit2.HttpException

import se.tv4.nordicplayer.service.data.VideoLoadErrorData
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.isUnauthorizedException
import se.tv4.nordicplayer.util.isUnauthorizedHttpStatus
import se.tv4.nordicplayer.video.ErrorType
import se.tv4.nordicplayer.video.StreamingLocation
import se.tv4.nordicplayer.video.VideoLoadErrorDetails
import se.tv4.nordicplayer.video.VideoLoadException

import timber.log.Timber

/**
 * The error code is uppercased before it is matched against ErrorCodes, and a null code gives
 * false.
 */
private val VideoLoadErrorData.isAuthError: Boolean
    get() = when (errorCode?.uppercase()) {
        ErrorCodes.SESSION_NOT_AUTHENTICATED,
        ErrorCodes.UNAUTHORIZED,
        -> true

        else -> false
    }

internal fun VideoLoadErrorData.toUnauthorizedExceptionOrNull(
    errorType: ErrorType?,
    exception: Exception,
): UnauthorizedException? {
    // A known ErrorType takes priority over the auth check. For example, an unauthorized-status
    // response whose code maps to MISSING_SUBSCRIPTION returns null here, so the caller builds
    // full error details instead.
    val shouldDoException = (isAuthError || exception.isUnauthorizedException()) && errorType == null
    return if (shouldDoException) {
        val details = UnauthorizedException.Details(
            errorCode = errorCode,
            message = message,
        )
        UnauthorizedException(
            cause = exception,
            details = details,
        )
    } else {
        null
    }
}

internal fun VideoLoadErrorData.toErrorDetails(
    errorType: ErrorType?,
    assetId: String,
    playUrl: String?,
): VideoLoadErrorDetails {
    val errorCategory = toErrorCategory()
    val errorCode = errorCode
    val message = message
    val title = details?.title
    val error = details
    // A countdown of zero or below becomes null, so only a positive value reaches the details.
    val countdown = error?.countdown?.takeIf { it > 0 }
    val isLive = error?.isLive ?: false
    // Each reported location becomes a StreamingLocation. A missing details block or list gives an
    // empty list rather than null.
    val streamingLocations =
        error?.streamingLocations?.map { location ->
            StreamingLocation(
                deviceName = getDeviceNameFrom(location.operatingSystem, location.platform),
                videoTitle = location.title,
                locationName = location.city,
            )
        } ?: emptyList()

    return VideoLoadErrorDetails(
        assetId = assetId,
        category = errorCategory,
        errorType = errorType,
        errorCode = errorCode,
        message = message,
        title = title,
        countdown = countdown,
        playUrl = playUrl,
        isLive = isLive,
        streamingLocations = streamingLocations,
    )
}

/**
 * Three stream-limit codes collapse into STREAM_LIMIT_REACHED. Unknown or null codes give null,
 * and that null is what lets toUnauthorizedExceptionOrNull go on to the auth check.
 */
internal fun VideoLoadErrorData.toErrorType(): ErrorType? {
    return when (errorCode?.uppercase()) {
        ErrorCodes.MISSING_SUBSCRIPTION -> ErrorType.MISSING_SUBSCRIPTION
        ErrorCodes.ASSET_PLAYBACK_PROXY_BLOCKED -> ErrorType.ASSET_PLAYBACK_PROXY_BLOCKED
        ErrorCodes.ASSET_PLAYBACK_PORTABILITY_REQUIRED_FOR_GEO_LOCATION -> ErrorType.PORTABILITY_REQUIRED
        ErrorCodes.STREAM_LIMIT_REACHED,
        ErrorCodes.STREAM_LIMIT_QUOTA_EXCEEDED,
        ErrorCodes.STREAM_LIMIT_SINGLE_STREAM_VIOLATION,
        -> ErrorType.STREAM_LIMIT_REACHED
        ErrorCodes.ASSET_NOT_FOUND -> ErrorType.ASSET_NOT_FOUND
        ErrorCodes.ASSET_EXPIRED -> ErrorType.ASSET_EXPIRED
        ErrorCodes.ASSET_PLAYBACK_INVALID_GEO_LOCATION -> ErrorType.INVALID_GEO_LOCATION
        else -> null
    }
}

private fun getDeviceNameFrom(operatingSystem: String?, platform: String?): String? {
    // The "computer" platform is checked first, so any operating system other than "macos", null
    // included, gives "PC".
    if (platform == "computer") {
        return if (operatingSystem == "macos") "Mac" else "PC"
    }

    // Only the first word of the operating system string is matched. For example, "android 13"
    // gives "Android", or "Android TV" when the platform is "bigscreen". Unmatched values give
    // null.
    return when (operatingSystem?.substringBefore(' ')) {
        "ios" -> "iPhone"
        "android" -> if (platform == "bigscreen") "Android TV" else "Android"
        "tvos" -> "Apple TV"
        "orsay", "webos", "tizen" -> "Smart TV"
        "chromecast" -> "Chromecast"
        else -> null
    }
}

private fun VideoLoadErrorData.toErrorCategory(): ErrorCategory {
    return when (toErrorType()) {
        ErrorType.ASSET_NOT_FOUND -> ErrorCategory.INTEGRATION_ERROR
        ErrorType.PORTABILITY_REQUIRED -> ErrorCategory.INVALID_GEO_LOCATION
        ErrorType.ASSET_EXPIRED -> ErrorCategory.INTEGRATION_ERROR
        ErrorType.INVALID_GEO_LOCATION -> ErrorCategory.INVALID_GEO_LOCATION
        ErrorType.MISSING_SUBSCRIPTION -> ErrorCategory.INTEGRATION_ERROR
        ErrorType.ASSET_PLAYBACK_PROXY_BLOCKED -> ErrorCategory.PROXY_BLOCKED
        ErrorType.STREAM_LIMIT_REACHED -> ErrorCategory.STREAM_LIMIT
        else -> {
            // With no mapped type, a positive countdown means the stream has not started yet. For
            // example, a countdown of 120 gives STREAM_NOT_STARTED, while a missing or zero
            // countdown gives FATAL_ERROR.
            val countdown = details?.countdown ?: 0
            if (countdown > 0) {
                ErrorCategory.STREAM_NOT_STARTED
            } else {
                ErrorCategory.FATAL_ERROR
            }
        }
    }
}

internal fun HttpException.getPlayApiException(
    assetId: String,
    gson: Gson,
): PlayApiException {
    val response = this.response()
    // When there is no response or no error body, the result is NETWORK_TIMEOUT, with the
    // HttpException itself as the cause.
    val errorBody = response?.errorBody() ?: return PlayApiException(ErrorCategory.NETWORK_TIMEOUT, this)
    val error =
        try {
            // Gson returns null for an empty body. The throw sends that case into the same catch
            // block as malformed JSON.
            gson.fromJson(errorBody.charStream(), VideoLoadErrorData::class.java)
                ?: throw IllegalStateException("Video error body is empty")
        } catch (exception: Exception) {
            // Even when the body is unreadable, a status the util treats as unauthorized still
            // produces an UnauthorizedException without details, filed under INTEGRATION_ERROR.
            if (this.code().isUnauthorizedHttpStatus()) {
                return PlayApiException(
                    ErrorCategory.INTEGRATION_ERROR,
                    UnauthorizedException(
                        cause = this,
                        details = null,
                    ),
                )
            }
            Timber.w(exception, "Video error parsing failed")
            return PlayApiException(ErrorCategory.FATAL_ERROR, this)
        }

    // The type is computed once and passed to both the auth check and the details builder, so the
    // two cannot disagree.
    val errorType = error!!.toErrorType()

    // An auth failure returns early, so no details or play URL are built for it.
    error.toUnauthorizedExceptionOrNull(
        errorType = errorType,
        exception = this,
    )?.let { unauthorizedException ->
        return PlayApiException(ErrorCategory.INTEGRATION_ERROR, unauthorizedException)
    }

    // The URL of the request that failed is recorded as playUrl in the details.
    val playUrl = response.raw().request.url.toString()
    val details =
        error.toErrorDetails(
            errorType = errorType,
            assetId = assetId,
            playUrl = playUrl,
        )
    // The outer category is taken from the details, so the PlayApiException and its
    // VideoLoadException report the same category.
    return PlayApiException(details.category, VideoLoadException(details, this))
}
