/*
 * Carries optional initial and current window start instants with a duration, all defaulting to
 * null.
 */
package se.tv4.nordicplayer.player

import kotlin.time.Duration
import kotlin.time.Instant

internal data class PlaybackEpochData(
    val initialWindowStartTime: Instant? = null,
    val initialWindowStartTimeTimestamp: Instant? = null,
    val currentWindowStartTime: Instant? = null,
    val duration: Duration? = null,
)
