/*
 * Orders ad breaks by ascending startTimeMs; every element is cast to VmapAdBreak, so any other
 * type throws ClassCastException.
 */
package se.tv4.nordicplayer.ads.vmap

import java.util.Comparator

import kotlin.comparisons.compareValues

import se.tv4.nordicplayer.ads.vmap.data.VmapAdBreak

class VmapServiceImplParseVastInlinedSortByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as VmapAdBreak).startTimeMs, (o2 as VmapAdBreak).startTimeMs)
}
