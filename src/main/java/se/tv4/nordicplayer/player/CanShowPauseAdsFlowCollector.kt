/*
 * Casts each upstream value to a nullable PlayVideo and emits canShowPauseAds, passing null
 * downstream when any link is missing.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo

class CanShowPauseAdsFlowCollector(private val downstream: FlowCollector<Boolean?>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val playVideo = value as PlayVideo?
        downstream.emit(playVideo?.videoPlayback?.playbackCapabilities?.canShowPauseAds)
    }
}
