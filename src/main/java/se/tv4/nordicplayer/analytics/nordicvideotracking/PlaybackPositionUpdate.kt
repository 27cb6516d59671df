/*
 * Pairs a playback state with the current content position and an optional duration.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ContentTime

internal data class PlaybackPositionUpdate(
    val playbackState: PlaybackState,
    val position: ContentTime,
    val duration: ContentTime?
)
