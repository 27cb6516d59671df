/*
 * Holds an optional start instant, position and duration, and derives an end instant from them.
 */
package se.tv4.nordicplayer.player

import kotlin.time.Duration
import kotlin.time.Instant

data class PlaybackEpoch(
    val startTime: Instant? = null,
    val position: Instant? = null,
    val duration: Duration? = null,
) {
    val endTime: Instant?
        get() {
            // The end is start plus duration, so 10:00 plus 30 minutes gives 10:30; it is null if
            // either is missing.
            return startTime?.let { startTime ->
                duration?.let { duration -> startTime + duration }
            }
        }
}
