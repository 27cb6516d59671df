/*
 * Wraps an ad-state flow as a Boolean flow. Each collect call passes upstream values through
 * LocalPlayerImplSpecialInlinedMap15Collector, which reports whether an ad is ongoing.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState

public class LocalPlayerImplSpecialInlinedMapClosure15(
    private val upstream: Flow<InternalAdState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LocalPlayerImplSpecialInlinedMap15Collector<Any?>(collector))
    }
}
