/*
 * Maps each ad state to true when ongoingAdOrNull finds an ad and false otherwise, then passes
 * that flag straight to the downstream collector.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.ongoingAdOrNull

public class LocalPlayerImplSpecialInlinedMap13Collector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<InternalAdState> {
    override suspend fun emit(value: InternalAdState) {
        downstream.emit(value.ongoingAdOrNull() != null)
    }
}
