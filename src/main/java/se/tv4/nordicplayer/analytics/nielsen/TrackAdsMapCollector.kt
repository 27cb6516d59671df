/*
 * A collector that turns each ad state into the ad that is playing, or null when ongoingAdOrNull
 * finds none, so every state yields exactly one value.
 */
package se.tv4.nordicplayer.analytics.nielsen

import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.ongoingAdOrNull

class TrackAdsMapCollector(
    private val collector: FlowCollector<Ad?>
) : FlowCollector<InternalAdState> {
    override suspend fun emit(value: InternalAdState) {
        collector.emit(value.ongoingAdOrNull()?.ad)
    }
}
