/*
 * Takes the non-stitched ad from each ad state and forwards a NonInsertedVideoAd built from it, or
 * null when nonStitchedAdOrNull returns null.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.nonStitchedAdOrNull

internal class NonInsertedVideoAdCollector(
    private val downstream: FlowCollector<NonInsertedVideoAd?>
) : FlowCollector<InternalAdState> {

    override suspend fun emit(value: InternalAdState) {
        val existing = value.nonStitchedAdOrNull()
        // run makes the extracted ad the receiver, so tag and isSeen are read from that ad.
        val result = existing?.run {
            NonInsertedVideoAd(
                tag,
                isSeen
            )
        }
        downstream.emit(result)
    }
}
