/*
 * Two module-internal constants, PrismVod and PrismLive, name the two kinds of stream.
 */
package se.tv4.nordicplayer.ads.prism

internal enum class PrismStreamType {
    PrismVod,
    PrismLive,
}
