/*
 * Lets lists of ads be read and walked by AdIndex instead of raw Int positions.
 */
package se.tv4.nordicplayer.ads.vmap.data

import se.tv4.nordicplayer.video.AdIndex

/**
 * An index that is negative or past the end gives null rather than throwing.
 */
fun List<VastAd>.getOrNull(index: AdIndex): VastAd? =
    getOrNull(index.value)

/**
 * Being inline, action may return from the caller; indexes start at 0 in list order.
 */
inline fun Iterable<VastAd>.forEachAd(action: (adIndex: AdIndex, value: VastAd) -> Unit) {
    forEachIndexed { index, value ->
        action(AdIndex(index), value)
    }
}
