/*
 * Filters a PlaybackState flow lazily: each collect collects the source and, through
 * PlaybackStateFilterCollector, passes downstream only values equal to the given state.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.state.PlaybackState

internal class WireAnalyticsProviderGetPlaybackPositionAndContentDurationInlinedFilterClosure(
    private val flow: Flow<PlaybackState>,
    private val state: PlaybackState,
) : Flow<PlaybackState>{
    override suspend fun collect(collector: FlowCollector<PlaybackState>) {
            flow.collect(PlaybackStateFilterCollector(collector, state))
    }
}
