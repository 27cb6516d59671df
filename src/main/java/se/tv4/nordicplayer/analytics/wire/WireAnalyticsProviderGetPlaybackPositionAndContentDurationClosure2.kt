/*
 * Ignores the PlaybackState argument and returns the Long unchanged, so any state with 5000 yields
 * 5000.
 */
package se.tv4.nordicplayer.analytics.wire

import se.tv4.nordicplayer.state.PlaybackState

internal class WireAnalyticsProviderGetPlaybackPositionAndContentDurationClosure2 : suspend (PlaybackState, Long) -> Long {
    override suspend fun invoke(p1: PlaybackState, p2: Long): Long = p2
}
