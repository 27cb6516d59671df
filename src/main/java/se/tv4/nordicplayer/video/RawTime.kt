/*
 * Wraps a Duration in its own type that only this module may construct.
 */
package se.tv4.nordicplayer.video

import kotlin.time.Duration

@JvmInline
value class RawTime internal constructor(
    val value: Duration
)
