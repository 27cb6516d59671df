/*
 * Wraps each non-null raw player position in a VOD stream position; a null position is forwarded
 * downstream as null rather than dropped.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration

internal class VodStreamPositionCollector(
    private val downstream: FlowCollector<StreamPosition.VOD?>
) : FlowCollector<Duration?> {
    override suspend fun emit(value: Duration?) {
        downstream.emit(value?.let { rawDuration ->
            StreamPosition.VOD(rawDuration)
        })
    }
}
