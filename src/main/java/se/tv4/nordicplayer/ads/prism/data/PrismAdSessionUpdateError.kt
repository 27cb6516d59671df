/*
 * Describes a failed session update by an optional HTTP status code and a network-error flag.
 */
package se.tv4.nordicplayer.ads.prism.data

public data class PrismAdSessionUpdateError(
    val httpCode: Int?,
    val isNetworkError: Boolean,
)
