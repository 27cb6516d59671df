/*
 * Turns optional non-inserted ads into optional VideoAds through VideoAdFromNonInsertedCollector,
 * and keeps null as null.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalPlayerImplSpecialInlinedMapClosure12(
    private val sourceFlow: Flow<NonInsertedVideoAd?>
) : Flow<VideoAd?> {

    override suspend fun collect(collector: FlowCollector<VideoAd?>) {
        sourceFlow.collect(VideoAdFromNonInsertedCollector(collector))
    }
}
