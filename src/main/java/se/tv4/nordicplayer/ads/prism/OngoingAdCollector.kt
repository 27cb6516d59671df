/*
 * Forwards each ad state downstream reduced to its ongoing ad via ongoingAdOrNull, so states
 * yielding null still produce an emission.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.ongoingAdOrNull

internal class OngoingAdCollector(
    private val downstream: FlowCollector<InternalAdState.OngoingAd?>
) : FlowCollector<InternalAdState> {
    override suspend fun emit(value: InternalAdState) {
        downstream.emit(value.ongoingAdOrNull())
    }
}
