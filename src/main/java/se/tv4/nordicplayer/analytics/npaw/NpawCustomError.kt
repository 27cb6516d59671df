/*
 * Holds an error code and message for NPAW, plus whether the error is fatal.
 */
package se.tv4.nordicplayer.analytics.npaw

data class NpawCustomError(
    val code: String,
    val message: String,
    val isFatal: Boolean,
)
