/*
 * Orders elements by ascending bitrateKbps; every element is cast to VastMediaFile, so any other
 * type throws ClassCastException.
 */
package se.tv4.nordicplayer.ads.vmap

import java.util.Comparator

import kotlin.comparisons.compareValues

import se.tv4.nordicplayer.ads.vmap.data.VastMediaFile

class VmapServiceImplParseAdInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as VastMediaFile).bitrateKbps, (o2 as VastMediaFile).bitrateKbps)
}
