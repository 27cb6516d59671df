/*
 * Presents a nullable player-position flow as VOD stream positions, collecting the source through
 * VodStreamPositionCollector on every collect.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration

internal class VodStreamPositionFlow(private val flow: Flow<Duration?>) : Flow<StreamPosition.VOD?> {
    override suspend fun collect(collector: FlowCollector<StreamPosition.VOD?>) {
        flow.collect(VodStreamPositionCollector(collector))
    }
}
