/*
 * Turns each incoming ad value into whether an ad is present.
 */
package se.tv4.nordicplayer.ui

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.player.VideoAd

class PlayingAdCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null emits false.
        collector.emit((value as VideoAd?) != null)
    }
}
