/*
 * Suspend function object that packs a playback state, a current position and a possibly null
 * content time into one PlaybackPositionUpdate. The arguments are passed to the constructor in the
 * order received, without changing them.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ContentTime

internal class NordicVideoTrackingAnalyticsProviderGetPlaybackPositionAndContentDurationClosure :
    suspend (PlaybackState, ContentTime, ContentTime?) -> PlaybackPositionUpdate {
    override suspend fun invoke(
        playbackState: PlaybackState,
        currentPosition: ContentTime,
        contentTime: ContentTime?,
    ): PlaybackPositionUpdate = PlaybackPositionUpdate(
        playbackState,
        currentPosition,
        contentTime,
    )
}
