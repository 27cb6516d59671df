package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import se.tv4.nordicplayer.video.ContentTime

/**
 * Tracks SESSION_END once per update. The position argument falls back to zero, while the raw,
 * possibly null duration is passed separately.
 */
internal class NordicVideoTrackingAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x3(
    private val provider: NordicVideoTrackingAnalyticsProvider
) : suspend (PlaybackPositionUpdate) -> Unit {
    override suspend fun invoke(update: PlaybackPositionUpdate) {
        // Session end is reported at the full duration, or zero when the duration is unknown.
        val duration = update.duration
            ?: ContentTime(0.toDuration(DurationUnit.MILLISECONDS))

        provider.trackEvent(
            NordicVideoTrackingEventType.SESSION_END,
            duration,
            update.duration
        )
    }
}
