/*
 * Sends the user tier of each incoming video to the wrapped collector, or null.
 */
package se.tv4.nordicplayer.ui

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.UserTier

class UserTierCollector<T>(private val collector: FlowCollector<UserTier?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null video or playback emits null, and other types throw ClassCastException.
        val playVideo = value as PlayVideo?
        collector.emit(playVideo?.videoPlayback?.userTier)
    }
}
