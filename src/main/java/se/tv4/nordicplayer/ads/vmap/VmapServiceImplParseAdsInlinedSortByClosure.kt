/*
 * Orders Pair elements by their first component, cast to a nullable Int and ascending, with null
 * sorting before any number.
 */
package se.tv4.nordicplayer.ads.vmap

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

class VmapServiceImplParseAdsInlinedSortByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Pair<*, *>).first as Int?, (o2 as Pair<*, *>).first as Int?)
    }
}
