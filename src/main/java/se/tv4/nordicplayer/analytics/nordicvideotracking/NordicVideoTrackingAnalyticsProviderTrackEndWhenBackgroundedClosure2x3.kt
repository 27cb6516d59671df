/*
 * Suspend action that reports SESSION_END to the provider, using the update's position and
 * duration.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

internal class NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure2x3(
    private val provider: NordicVideoTrackingAnalyticsProvider,
) : suspend (PlaybackPositionUpdate) -> Unit {
    override suspend fun invoke(update: PlaybackPositionUpdate) {
        // Checked on every call, so updates that arrive after the provider is destroyed produce no
        // event.
        if (provider.isDestroyed) {
            return
        }
        provider.trackEvent(
            NordicVideoTrackingEventType.SESSION_END,
            update.position,
            update.duration,
        )
    }
}
