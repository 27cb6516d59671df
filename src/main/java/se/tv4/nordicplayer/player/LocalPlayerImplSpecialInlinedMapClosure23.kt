/*
 * Turns a Boolean flow into product-placement markers. Each collect call subscribes to the source
 * through ProductPlacementsCollector, which turns true into the marker object and false into null.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.DisclaimerMarker

internal class LocalPlayerImplSpecialInlinedMapClosure23(
    private val source: Flow<Boolean>,
) : Flow<DisclaimerMarker.ProductPlacementsMarker?> {
    override suspend fun collect(collector: FlowCollector<DisclaimerMarker.ProductPlacementsMarker?>) {
        source.collect(collector = ProductPlacementsCollector(collector))
    }
}
