/*
 * Turns a flow of playback epochs into a flow of their start times.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Instant

internal class LocalPlayerImplSpecialInlinedMapClosure7(
    private val flow: Flow<PlaybackEpoch>,
) : Flow<Instant?> {

    override suspend fun collect(collector: FlowCollector<Instant?>) {
        // Emits once per upstream epoch, in order.
        flow.collect { epoch ->
            collector.emit(epoch.startTime)
        }
    }
}
