/*
 * Maps a flow of ad states to their ongoing ads by collecting the source through
 * OngoingAdCollector each time this flow is collected.
 */
package se.tv4.nordicplayer.ads.prism

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.ads.InternalAdState

internal class PrismAdsProviderSpecialInlinedMapClosure(private val flow: Flow<InternalAdState>) : Flow<InternalAdState.OngoingAd?> {
    override suspend fun collect(collector: FlowCollector<InternalAdState.OngoingAd?>) {
        flow.collect(OngoingAdCollector(collector))
    }
}
