/*
 * Suspend function that ignores the playback state and returns the content time unchanged. A null
 * input gives a null output.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ContentTime

internal class NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure3x2 :
    suspend (PlaybackState, ContentTime?) -> ContentTime? {
    override suspend fun invoke(
        playbackState: PlaybackState,
        contentTime: ContentTime?,
    ): ContentTime? = contentTime
}
