/*
 * Cold Flow that re-collects upstream on every collect call. Each collection goes through a
 * PlaybackPositionFilterCollector, so only updates whose playbackState equals the state given here
 * reach the caller's collector.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.PlaybackState

internal class NordicVideoTrackingAnalyticsProviderGetPlaybackPositionAndContentDurationInlinedFilterClosure(
    private val upstream: Flow<PlaybackPositionUpdate>,
    private val state: PlaybackState,
) : Flow<PlaybackPositionUpdate> {
    override suspend fun collect(collector: FlowCollector<PlaybackPositionUpdate>) {
        upstream.collect(PlaybackPositionFilterCollector(collector, state))
    }
}
