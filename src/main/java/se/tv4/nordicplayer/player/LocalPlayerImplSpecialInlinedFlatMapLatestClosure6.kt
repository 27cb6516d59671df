package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.InternalAdBreakMarker

// Switches to the upcoming ad breaks of the current provider, or an empty list when there is none.
internal class LocalPlayerImplSpecialInlinedFlatMapLatestClosure6 :
    suspend (FlowCollector<List<InternalAdBreakMarker>>, AdsProvider?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<InternalAdBreakMarker>>, adsProvider: AdsProvider?) {
        // With no provider a new StateFlow holding an empty list is used; a StateFlow never
        // completes, so emitAll suspends until cancelled.
        val breakFlow = adsProvider?.upcomingAdBreaks ?: MutableStateFlow(emptyList())
        collector.emitAll(breakFlow)
    }
}
