package se.tv4.nordicplayer.analytics

import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.video.ContentTime

/**
 * One analytics or tracking service that follows a video's playback. The player creates them through
 * [AnalyticsProviderFactory], hands them its custom events and external errors, and destroys them when the video ends.
 */
interface AnalyticsProvider {
    fun handleCustomEvent(event: CustomAnalyticsEvent) {}

    fun handleExternalError(exception: PlaybackException, isFatal: Boolean) {}

    fun destroy(isRestart: Boolean, timeSpent: ContentTime?, totalDuration: ContentTime?) {}
}

/** Events the player reports to the analytics providers beside the playback itself. */
sealed class CustomAnalyticsEvent {
    data object PipStart : CustomAnalyticsEvent()
    data object PipStop : CustomAnalyticsEvent()
    data object PendingSeekAfterAdBreak : CustomAnalyticsEvent()
}
