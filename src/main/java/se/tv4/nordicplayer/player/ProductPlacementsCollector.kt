/*
 * Turns each Boolean into a product-placement marker. True emits the ProductPlacementsMarker
 * object and false emits null, so downstream sees one marker object or nothing.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.DisclaimerMarker

internal class ProductPlacementsCollector(
    private val collector: FlowCollector<DisclaimerMarker.ProductPlacementsMarker?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        collector.emit(DisclaimerMarker.ProductPlacementsMarker.takeIf { value })
    }
}
