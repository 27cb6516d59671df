/*
 * Gives an ad index its own type, kept as a plain Int at runtime where possible.
 */
package se.tv4.nordicplayer.ads.vmap.bitrate

@JvmInline
internal value class AdjustedAdIndex(val value: Int)
