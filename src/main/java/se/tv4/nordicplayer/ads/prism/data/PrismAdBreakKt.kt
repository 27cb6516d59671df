/*
 * Lets a list of ad breaks be read by AdBreakIndex, giving null when the index is out of range.
 */
@file:JvmName("PrismAdBreakKt")

package se.tv4.nordicplayer.ads.prism.data

import se.tv4.nordicplayer.video.AdBreakIndex

public fun List<PrismAdBreak>.getOrNull(index: AdBreakIndex): PrismAdBreak? {
  return this.elementAtOrNull(index.value)
}
