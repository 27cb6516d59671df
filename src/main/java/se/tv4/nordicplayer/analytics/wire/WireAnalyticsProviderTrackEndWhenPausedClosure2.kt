/*
 * Runs as a suspend function of a scope, handing the flow's first position and duration pair to a
 * collector built on the provider.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.take

/*
* Collects only the first playback info emitted by the given flow.
*/
internal class WireAnalyticsProviderTrackEndWhenPausedClosure2(private val playbackInfoFlow: Flow<Pair<Long, Long>>,
                                      private val provider: WireAnalyticsProvider) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        val firstInfoCollector = WireAnalyticsProviderTrackEndWhenPausedClosure2x1(provider)

        // take(1) ends collection after one pair, so this returns then; an empty flow means the
        // collector never runs.
        playbackInfoFlow.take(1).collect(firstInfoCollector)
    }
}
