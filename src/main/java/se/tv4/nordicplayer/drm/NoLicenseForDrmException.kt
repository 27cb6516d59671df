/*
 * Cause used when no DRM license can be loaded or none exists.
 */
package se.tv4.nordicplayer.drm

class NoLicenseForDrmException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
