/*
 * Maps a flow of videos to whether their playback capabilities allow skipping ads.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo

internal class LocalPlayerImplSpecialInlinedMapClosure9(
    private val flow: Flow<PlayVideo?>,
) : Flow<Boolean?> {

    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        // Any null along the chain, including the video itself, emits null.
        flow.collect { video ->
            collector.emit(video?.videoPlayback?.playbackCapabilities?.canSkipAds)
        }
    }
}
