@file:JvmName("PrismAdKt")

package se.tv4.nordicplayer.ads.prism.data

public fun List<PrismAd>.getOrNull(index: Int): PrismAd? {
  return this.elementAtOrNull(index)
}
