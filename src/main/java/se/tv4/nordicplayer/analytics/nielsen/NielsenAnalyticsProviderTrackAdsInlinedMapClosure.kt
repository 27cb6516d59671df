/*
 * A flow adapter that maps ad states to ads: each collection subscribes to the upstream and routes
 * every state through TrackAdsMapCollector.
 */
package se.tv4.nordicplayer.analytics.nielsen

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.InternalAdState

class NielsenAnalyticsProviderTrackAdsInlinedMapClosure(private val flow: Flow<InternalAdState>) : Flow<Ad?> {
    override suspend fun collect(collector: FlowCollector<Ad?>) {
        flow.collect(TrackAdsMapCollector(collector))
    }
}
