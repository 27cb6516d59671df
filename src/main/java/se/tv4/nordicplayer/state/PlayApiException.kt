package se.tv4.nordicplayer.state

/**
 * Exception carrying an [ErrorCategory].
 */
class PlayApiException(
    val category: ErrorCategory,
    cause: Throwable,
) : Exception(cause)
