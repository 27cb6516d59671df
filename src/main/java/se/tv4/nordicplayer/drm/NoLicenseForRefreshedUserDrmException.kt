/*
 * Cause used when a refreshed license still fails the key request.
 */
package se.tv4.nordicplayer.drm

class NoLicenseForRefreshedUserDrmException(
    message: String,
    cause: Throwable
) : Exception(message, cause)
