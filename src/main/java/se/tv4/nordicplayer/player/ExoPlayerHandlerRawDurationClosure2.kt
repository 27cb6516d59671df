package se.tv4.nordicplayer.player

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Example: flag false with epoch duration 3_600 s gives 3_600 s. Flag true with durationMs 90_000
 * gives 90 s.
 */
internal class ExoPlayerHandlerRawDurationClosure2 : suspend (Boolean, Long?, PlaybackEpoch) -> Duration? {
    // Prefers the epoch duration unless the flag is set, then falls back to the raw millisecond value
    override suspend fun invoke(
        isChannel: Boolean,
        durationMs: Long?,
        epoch: PlaybackEpoch,
    ): Duration? = (if (!isChannel && epoch.duration != null) {
        epoch.duration
    } else {
        null
    }) ?: durationMs?.toDuration(DurationUnit.MILLISECONDS)
}
