@file:JvmName("PrismAdBreakKt")

package se.tv4.nordicplayer.ads.prism.data

public fun List<PrismAdBreak>.getOrNull(index: Int): PrismAdBreak? {
  return this.elementAtOrNull(index)
}
