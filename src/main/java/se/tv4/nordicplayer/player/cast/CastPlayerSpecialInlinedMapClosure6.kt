/*
 * Views a capabilities flow as ad-skip flags: each collect runs the source through
 * CastPlayerMap6Collector, emitting false only when canSkipAds is false.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.VideoPlaybackCapabilities

class CastPlayerSpecialInlinedMapClosure6(private val flow: Flow<VideoPlaybackCapabilities?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(CastPlayerMap6Collector<VideoPlaybackCapabilities?>(collector))
    }
}
