/*
 * Reads an ad from a list by AdIndex; a negative or too-large index gives null instead of
 * throwing.
 */
@file:JvmName("PrismAdKt")

package se.tv4.nordicplayer.ads.prism.data

import se.tv4.nordicplayer.video.AdIndex

public fun List<PrismAd>.getOrNull(index: AdIndex): PrismAd? {
  return this.elementAtOrNull(index.value)
}
