/*
 * Wraps a Duration as ContentTime and adds helpers to compare, order and shift times. Every plus
 * and minus here clamps its result at zero. Each helper treats a null ContentTime in its own way.
 */
package se.tv4.nordicplayer.video

import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

@JvmInline
value class ContentTime(val value: Duration)

val ContentTime.ms get() = value.inWholeMilliseconds

val Duration.ms get() = inWholeMilliseconds

val Duration.s get() = inWholeSeconds

internal operator fun RawTime.plus(other: Duration) = RawTime((value + other).coerceAtLeast(0.milliseconds))

/**
 * A null side yields the other, so min(null, 5s) is 5s; max works the same way.
 */
fun min(a: ContentTime?, b: ContentTime?): ContentTime? = if (a == null || b != null && a.value > b.value) b else a

fun max(a: ContentTime?, b: ContentTime?): ContentTime? = if (a == null || b != null && a.value < b.value) b else a

/**
 * A null bound counts as reached, so this returns true.
 */
fun Duration.isLargerThanOrEquals(other: ContentTime?): Boolean {
    return other == null || this >= other.value
}

/**
 * A null bound is never reached, so this returns false.
 */
fun Duration.isSmallerThanOrEquals(other: ContentTime?): Boolean {
    return other != null && this <= other.value
}

fun Duration.isSmallerThan(duration: Duration): Boolean {
    return this < duration
}

internal operator fun ContentTime.plus(other: Duration): ContentTime {
    return ContentTime((value + other).coerceAtLeast(0.milliseconds))
}

internal operator fun Duration.plus(duration: Duration): ContentTime {
    return ContentTime((this + duration).coerceAtLeast(0.milliseconds))
}

internal operator fun ContentTime.minus(other: Duration): ContentTime {
    return ContentTime((value - other).coerceAtLeast(0.milliseconds))
}

/**
 * Example: 2s minus 5s gives a ContentTime of zero, not -3s.
 */
internal operator fun Duration.minus(other: Duration): ContentTime {
    return ContentTime((this - other).coerceAtLeast(0.milliseconds))
}
