/*
 * Internal exception carrying an optional message and an optional cause.
 */
package se.tv4.nordicplayer.drm

internal class VideoNotStartedForDrmException(
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)
