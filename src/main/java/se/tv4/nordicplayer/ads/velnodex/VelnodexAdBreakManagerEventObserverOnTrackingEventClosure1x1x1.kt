/*
 * Forwards one captured raw ad event into the manager's _rawAdEvents by emitting it when this
 * suspend block is invoked.
 */
package se.tv4.nordicplayer.ads.velnodex

import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.ads.RawAdEvent

internal class VelnodexAdBreakManagerEventObserverOnTrackingEventClosure1x1x1(
    private val manager: VelnodexAdBreakManager,
    private val event: RawAdEvent,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager._rawAdEvents.emit(event)
    }
}
