/*
 * Forwards each ad state's ongoing ad after converting it with toVideoAd.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.ongoingAdOrNull

internal class VideoAdCollector(
    private val downstream: FlowCollector<VideoAd?>
) : FlowCollector<InternalAdState> {

    override suspend fun emit(value: InternalAdState) {
        val existing = value.ongoingAdOrNull()
        // When no ongoing ad is found, the safe call skips toVideoAd and null is sent downstream.
        val result = existing?.toVideoAd()
        downstream.emit(result)
    }
}
