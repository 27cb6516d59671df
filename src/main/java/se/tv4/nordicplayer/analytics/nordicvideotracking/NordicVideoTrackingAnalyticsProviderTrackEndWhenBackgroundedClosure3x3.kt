/*
 * Suspend action that reports SESSION_END with the content time as both the position and the
 * duration arguments. A content time of 90 seconds sends 90 seconds for both, while null sends a
 * zero position with a null duration. It does not check whether the provider is destroyed.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import se.tv4.nordicplayer.video.ContentTime

internal class NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure3x3(
    private val provider: NordicVideoTrackingAnalyticsProvider,
) : suspend (ContentTime?) -> Unit {
    override suspend fun invoke(contentTime: ContentTime?) {
        // Without a known content time, the position falls back to zero
        provider.trackEvent(
            NordicVideoTrackingEventType.SESSION_END,
            contentTime ?: ContentTime(0L.toDuration(DurationUnit.MILLISECONDS)),
            contentTime,
        )
    }
}
