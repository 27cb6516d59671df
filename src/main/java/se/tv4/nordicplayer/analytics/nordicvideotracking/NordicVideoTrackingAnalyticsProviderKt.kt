@file:JvmName("NordicVideoTrackingAnalyticsProviderKt")

package se.tv4.nordicplayer.analytics.nordicvideotracking

/**
 * Returns true only for PROGRESS while an ad plays; every other event type is always tracked.
 */
internal fun NordicVideoTrackingEventType.shouldSkipEvent(isPlayingAd: Boolean): Boolean {
    // Don't track Progress events while playing ads.
    return this == NordicVideoTrackingEventType.PROGRESS && isPlayingAd
}
