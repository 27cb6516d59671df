/*
 * Views a capabilities flow as pause flags: each collect runs the source through
 * CastPlayerMap5Collector, emitting false only when canPause is false.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.VideoPlaybackCapabilities

class CastPlayerSpecialInlinedMapClosure5(private val flow: Flow<VideoPlaybackCapabilities?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(CastPlayerMap5Collector<VideoPlaybackCapabilities?>(collector))
    }
}
