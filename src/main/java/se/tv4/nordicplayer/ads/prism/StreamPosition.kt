/*
 * Sealed, so a `when` over a position covers exactly Live, with two absolute Instants, and VOD,
 * with one Duration.
 */
package se.tv4.nordicplayer.ads.prism

import kotlin.time.Duration
import kotlin.time.Instant

internal sealed class StreamPosition {
    data class Live(val positionEpoch: Instant, val startTimeEpoch: Instant) : StreamPosition()
    data class VOD(val position: Duration) : StreamPosition()
}
