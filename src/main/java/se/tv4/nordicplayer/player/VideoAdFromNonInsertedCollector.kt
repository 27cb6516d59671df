/*
 * Replaces each non-inserted ad with a fixed VideoAd and forwards null unchanged.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdType

internal class VideoAdFromNonInsertedCollector(
    private val downstream: FlowCollector<VideoAd?>
) : FlowCollector<NonInsertedVideoAd?> {

    override suspend fun emit(value: NonInsertedVideoAd?) {
        // A non-inserted ad is exposed as an empty placeholder VideoAd.
        val result = value?.run {
            VideoAd(
                null,
                AdPosition.MIDROLL,
                AdType.DEFAULT,
                false,
                null
            )
        }
        downstream.emit(result)
    }
}
